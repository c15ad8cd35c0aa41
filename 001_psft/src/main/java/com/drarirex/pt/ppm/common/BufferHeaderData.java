package com.drarirex.pt.ppm.common;

import java.io.Serializable;

/**
 * Identifies the agent that sent a buffer: process id, system id, agent type and the id the
 * monitor assigned at registration.
 */
public class BufferHeaderData implements Serializable {

    static final long serialVersionUID = 1L;

    public String m_pid;
    public String m_SystemID;
    public String m_agentType;
    public long m_nID;

    public BufferHeaderData(String pid, String sysId, String agentType, long id) {
        m_pid = pid;
        m_SystemID = sysId;
        m_agentType = agentType;
        m_nID = id;
    }

    public String toString() {
        String sep = System.getProperty("line.separator");
        if (sep == null)
            sep = "\n";
        StringBuffer buf = new StringBuffer();
        buf.append("AgentID:\t").append(m_nID).append(sep)
           .append("SystemID:\t").append(m_SystemID).append(sep)
           .append("AgentType:\t").append(m_agentType).append(sep)
           .append("ProcessID:\t").append(m_pid).append(sep);
        return buf.toString();
    }
}
