package com.drarirex.pt.ppm.common;

import java.io.Serializable;

/**
 * Settings the monitor hands to an agent at registration and in reply to each buffer. Times are in
 * milliseconds, the buffer size in bytes. The defaults are used by agents that write to a file
 * and for agents the monitor has no other settings for.
 */
public class ConfigState implements Serializable {

    static final long serialVersionUID = 1L;

    /** Filter level: records with a higher level are not sent. */
    public int m_nFilter = 4;
    /** 1 in m_nSamplingRate requests is sampled; 0 or 1 samples all. */
    public int m_nSamplingRate = 0;
    public int m_nSamplingFilter = 0;
    public int m_nSampleInterval = 300000;
    public int m_nMaxBufferSize = 1024 * 1024;
    public int m_nBufferSendInterval = 10000;
    public int m_nHeartbeatInterval = 60000;
    public boolean m_bUserTrace = false;

    public ConfigState() {
    }

    public boolean equals(Object o) {
        if (!(o instanceof ConfigState))
            return false;
        ConfigState s = (ConfigState) o;
        return m_nFilter == s.m_nFilter
            && m_nSamplingRate == s.m_nSamplingRate
            && m_nSamplingFilter == s.m_nSamplingFilter
            && m_nSampleInterval == s.m_nSampleInterval
            && m_nMaxBufferSize == s.m_nMaxBufferSize
            && m_nBufferSendInterval == s.m_nBufferSendInterval
            && m_nHeartbeatInterval == s.m_nHeartbeatInterval
            && m_bUserTrace == s.m_bUserTrace;
    }

    public int hashCode() {
        return m_nFilter ^ (m_nSamplingRate << 4) ^ m_nSampleInterval ^ m_nMaxBufferSize
            ^ m_nBufferSendInterval ^ m_nHeartbeatInterval ^ (m_bUserTrace ? 1 << 8 : 0);
    }

    public String toString() {
        return "Filter: " + m_nFilter + " SamplingRate: " + m_nSamplingRate
            + " SamplingFilter: " + m_nSamplingFilter + " SampleInterval: " + m_nSampleInterval
            + " MaxBufferSize: " + m_nMaxBufferSize + " SendInterval: " + m_nBufferSendInterval
            + " Heartbeat: " + m_nHeartbeatInterval + " UserTrace: " + m_bUserTrace;
    }
}
