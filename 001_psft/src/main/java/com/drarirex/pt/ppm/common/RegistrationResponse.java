package com.drarirex.pt.ppm.common;

import java.io.Serializable;

/**
 * The monitor's answer to a registration: the agent's id, the prefix for its instance ids, its
 * settings and the system id of the monitor.
 */
public class RegistrationResponse implements Serializable {

    static final long serialVersionUID = 1L;

    public ConfigState m_config;
    public long m_nID;
    public int m_nPrefix;
    public String m_sMonitorSystemID;

    public RegistrationResponse(ConfigState config, long id, int prefix, String sMonitorSystemID) {
        m_config = config;
        m_nID = id;
        m_nPrefix = prefix;
        m_sMonitorSystemID = sMonitorSystemID;
    }
}
