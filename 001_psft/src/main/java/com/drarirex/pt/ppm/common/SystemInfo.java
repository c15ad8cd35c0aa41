package com.drarirex.pt.ppm.common;

import java.io.Serializable;

/**
 * The monitored system as the application server reports it.
 */
public class SystemInfo implements Serializable {

    static final long serialVersionUID = 1L;

    public String m_sGUID;
    public String m_sDBName;
    public String m_sToolsRel;

    public SystemInfo() {
    }
}
