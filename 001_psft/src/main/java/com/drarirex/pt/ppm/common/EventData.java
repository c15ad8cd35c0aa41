package com.drarirex.pt.ppm.common;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Event record. Every event has its own instance id, so key() never matches another record and
 * events are never merged.
 */
public class EventData implements IData {

    static final long serialVersionUID = 1L;

    public final long PSObjVersion = 1;

    public BufferHeaderData m_header;

    public int m_nEventSetID;
    public int m_nEventID;
    public long m_nTime;
    public int m_nFilter;
    public Object[] m_oMetrics;
    public String m_sExtraData;
    public long m_nInstID;

    public EventData(int nEventSetID, int nEventID, long time, int nFilter, Object[] oMetrics,
            String sData, long instId) {
        m_nEventSetID = nEventSetID;
        m_nEventID = nEventID;
        m_nTime = time;
        m_nFilter = nFilter;
        m_oMetrics = oMetrics;
        m_sExtraData = sData;
        m_nInstID = instId;
    }

    public Object key() {
        return Long.valueOf(m_nInstID);
    }

    public Object carpKey() {
        return Long.valueOf(m_nInstID);
    }

    /**
     * Same estimate as TransData: a flat 40 for the scalar fields, 2 per char, and 36 plus the
     * chars of slot 6 for the metrics.
     */
    public int size() {
        int size = 10 * 4;
        if (m_sExtraData != null)
            size += m_sExtraData.length() * 2;
        if (m_oMetrics != null) {
            size += 36;
            if (m_oMetrics.length > 6 && m_oMetrics[6] instanceof String)
                size += ((String) m_oMetrics[6]).length() * 2;
        }
        return size;
    }

    public boolean isDroppable() {
        return true;
    }

    public void setHeader(BufferHeaderData header) {
        m_header = header;
    }

    public void copyFrom(IData fromData) {
        EventData d = (EventData) fromData;
        m_header = d.m_header;
        m_nTime = d.m_nTime;
        m_nFilter = d.m_nFilter;
        m_oMetrics = (d.m_oMetrics == null) ? null : (Object[]) d.m_oMetrics.clone();
        m_sExtraData = d.m_sExtraData;
    }

    public String toString() {
        String sep = System.getProperty("line.separator");
        if (sep == null)
            sep = "\n";

        StringBuffer buf = new StringBuffer();
        if (m_header != null)
            buf.append(m_header.toString());
        buf.append("EventSetID:\t").append(m_nEventSetID).append(sep)
           .append("EventID:\t").append(m_nEventID).append(sep)
           .append("FilterLevel:\t").append(m_nFilter).append(sep)
           .append("Instance:\t").append(Long.toHexString(m_nInstID)).append(sep)
           .append("Time:\t").append(new Date(m_nTime)).append(sep);
        if (m_oMetrics != null) {
            for (int i = 0; i < m_oMetrics.length; i++) {
                buf.append("Metric").append(i).append("\t").append(m_oMetrics[i]).append(sep);
            }
        }
        buf.append("ExtraData:\t").append(m_sExtraData).append(sep);
        return buf.toString();
    }

    /**
     * Writes one event element; m_header must be set for the agent and process ids.
     */
    public void writePPMI(PrintWriter os, DateFormat PPMIDate) {
        os.print("<event version=\""); os.print(PSObjVersion);
        os.print("\" setID=\""); os.print(m_nEventSetID);
        os.println("\" eventID=\"" + m_nEventID + "\">");

        os.print("<agentID>"); os.print(m_header.m_nID);
        os.println("</agentID>");

        os.print("<timeStamp>"); os.print(PPMIDate.format(new Date(m_nTime)));
        os.println("</timeStamp>");

        os.print("<processID>"); os.print(m_header.m_pid);
        os.println("</processID>");

        os.print("<eventInstanceID>"); os.print(m_nInstID);
        os.println("</eventInstanceID>");

        os.print("<filterLevel>"); os.print(m_nFilter);
        os.println("</filterLevel>");

        os.print("<detail><![CDATA["); os.print((m_sExtraData != null) ? cdata(m_sExtraData) : "");
        os.println("]]></detail>");

        if (m_oMetrics != null) {
            for (int i = 0; i < m_oMetrics.length; i++) {
                if (m_oMetrics[i] != null) {
                    os.print("<metric idx=\""); os.print(i + 1); os.print("\">");
                    if (m_oMetrics[i] instanceof String)
                        os.print("<![CDATA[");
                    os.print((m_oMetrics[i] instanceof String) ? cdata((String) m_oMetrics[i]) : m_oMetrics[i]);
                    if (m_oMetrics[i] instanceof String)
                        os.print("]]>");
                    os.println("</metric>");
                }
            }
        }

        os.println("</event>");
    }

    static String cdata(String s) {
        return s.replace("]]>", "]]]]><![CDATA[>");
    }

    public Object clone() {
        EventData res;
        try {
            res = (EventData) super.clone();
        } catch (CloneNotSupportedException x) {
            throw new BufferException(x.getMessage());
        }
        res.m_oMetrics = (m_oMetrics == null) ? null : (Object[]) m_oMetrics.clone();
        return res;
    }
}
