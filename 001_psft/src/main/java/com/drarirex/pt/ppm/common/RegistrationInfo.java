package com.drarirex.pt.ppm.common;

import java.io.Serializable;

/**
 * What an agent tells the monitor when it registers: where it runs and what it is.
 */
public class RegistrationInfo implements Serializable {

    static final long serialVersionUID = 1L;

    public String m_sURL;
    public String m_SystemID;
    public String m_sDBName;
    public String m_sToolsRel;
    public int m_nDomainType;
    public String m_agentType;
    public boolean m_bDomainAgent;
    public String m_pid;
    public String m_hostport;
    public String m_sInstance;
    public String m_sServerDir;

    public RegistrationInfo(String sURL, String SystemID, String dbName, String toolsRelease,
            int domainType, String agentType, boolean domainAgent,
            String pid, String hostport, String instance, String serverDir) {
        m_sURL = sURL;
        m_SystemID = SystemID;
        m_sDBName = dbName;
        m_sToolsRel = toolsRelease;
        m_nDomainType = domainType;
        m_agentType = agentType;
        m_bDomainAgent = domainAgent;
        m_pid = pid;
        m_hostport = hostport;
        m_sInstance = instance;
        m_sServerDir = serverDir;
    }

    public String toString() {
        String sep = System.getProperty("line.separator");
        if (sep == null)
            sep = "\n";
        StringBuffer buf = new StringBuffer();
        buf.append("Registration:\t").append(m_sURL).append(sep)
           .append("SystemID:\t").append(m_SystemID).append(sep)
           .append("DBName:\t").append(m_sDBName).append(sep)
           .append("ToolsRelease:\t").append(m_sToolsRel).append(sep)
           .append("DomainType:\t").append(m_nDomainType).append(sep)
           .append("AgentType:\t").append(m_agentType).append(sep)
           .append("DomainAgent:\t").append(m_bDomainAgent).append(sep)
           .append("ProcessID:\t").append(m_pid).append(sep)
           .append("HostPort:\t").append(m_hostport).append(sep)
           .append("Instance:\t").append(m_sInstance).append(sep)
           .append("ServerDir:\t").append(m_sServerDir).append(sep);
        return buf.toString();
    }
}
