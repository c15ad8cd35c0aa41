/*
 * Holds one transaction timing record (identity, instance chain, contexts, metrics) and serves a
 * buffer through the IData methods. key and carpKey give lookup keys, size estimates memory,
 * copyFrom merges a newer record for the same instance into this one, and clone makes an
 * independent copy. toString gives a debug dump, and writePPMI writes the record as a transaction
 * XML element. The header must be set before writePPMI, which reads the agent ID and process ID
 * from it.
 */
package com.drarirex.pt.ppm.common;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

public class TransData implements IData {

  /**
   * Set once this record has held a start action and never cleared, so a stop arriving in any
   * later copyFrom becomes atomic; being transient, it resets to false on deserialization.
   */
  transient boolean m_mayBeAtomic = false;
  transient Long m_key = null;
  static final long serialVersionUID = 1L;

  /**
   * Written as the version attribute of each transaction element.
   */
  public final long PSObjVersion = 1;

  public BufferHeaderData m_header;

	public int m_nTransSetID;
	public int m_nTransID;
	public int m_nSequence;
	public long m_nInstSelf;
  public long m_nInstParent;
  public long m_nInstTop;
	/**
	 * Used as an index into actionNames, so it must be 0..3; m_nStatus likewise indexes
	 * statusNames and must be 0..5.
	 */
	public int m_action;
	public long m_nStartTime;
	public long m_nLastTime;
	public int m_nTimeout;
	public String m_sOPRID;
	public String m_sTraceName;
	public int[] m_nContextIDs;
	public String[] m_sContexts;
  public Object[] m_oMetrics;
	public String m_sExtraData;
	public int m_nStatus;

	protected TransData() {
	}

	/**
	 * Stores the arrays as given without copying, so the caller must not change them afterwards.
	 */
	public TransData(int nTransSetID, int nTransID, int nSeq, int nAction, long nStartTime, long nLastTime,
										int nTimeout, String sOPRID, String sTraceName, int[] nContextIDs, String[] sContexts,
                    Object[] oMetrics, String sData, int nStatus, long instSelf, long instParent, long instTop) {
		m_nTransSetID = nTransSetID;
		m_nTransID = nTransID;
		m_nSequence = nSeq;
		m_action = nAction;
		m_nStartTime = nStartTime;
		m_nLastTime = nLastTime;
		m_nTimeout = nTimeout;
		m_sOPRID = sOPRID;
		m_sTraceName = sTraceName;
		m_nContextIDs = nContextIDs;
		m_sContexts = sContexts;
    m_oMetrics = oMetrics;
		m_sExtraData = sData;
		m_nStatus = nStatus;
    m_nInstSelf = instSelf;
    m_nInstParent = instParent;
    m_nInstTop = instTop;
	}

  /**
   * Built once from m_nInstSelf and cached, so a later change to m_nInstSelf still returns the old
   * key.
   */
  public Object key() {
    if (m_key == null)
      m_key = new Long(m_nInstSelf);
    return m_key;
  }

  /**
   * Counts 4 bytes per context ID, 72 for eighteen fixed fields, and 2 per character of each
   * string. When metrics are present it adds 36 plus the string at index 6. For example, 2 context
   * IDs, extra data "abc" and nothing else give 8 + 72 + 6 = 86.
   */
  public int size() {
    int size = 0;

    if (m_nContextIDs != null)
      size = m_nContextIDs.length * 4;

    size += (18 * 4);

    if (m_sExtraData != null)
      size += (m_sExtraData.length() * 2);

    if (m_sOPRID != null)
      size += (m_sOPRID.length() * 2);

    if (m_sTraceName != null)
      size += (m_sTraceName.length() * 2);

    if (m_sContexts != null)
     for (int i = 0; i < m_sContexts.length; i++) {
       if (m_sContexts[i] != null)
         size += m_sContexts[i].length() * 2;
     }

    // Metrics must have at least seven entries, with entry 6 a String or null, or the index or
    // cast throws.
    if (m_oMetrics != null) {
      size += 36;
      if (m_oMetrics[6] != null)
        size += ((String)m_oMetrics[6]).length() * 2;
    }

    return (size);
  }

  public boolean isDroppable() {
    return true;
  }

	public void setHeader( BufferHeaderData header) {
    m_header = header;
  }

	/**
	 * Sequence, times, contexts, metrics and status come from the source. Set, transaction and
	 * instance IDs, timeout, operator and trace name keep this record's values.
	 */
	public void copyFrom( IData fromData) {
		TransData d = (TransData)fromData;
		m_header = d.m_header;

		m_nSequence = d.m_nSequence;
    // action codes: 0 = start, 2 = stop, 3 = atomic
    if (m_action == 0)
      m_mayBeAtomic = true;

    if (m_mayBeAtomic && (d.m_action == 2))
      m_action = 3;
    else
      m_action = d.m_action;
		
		m_nStartTime = d.m_nStartTime;
		m_nLastTime = d.m_nLastTime;

    // This pattern repeats for all three arrays. A null source clears the array. An existing array
    // is reused and overwritten up to its own length, and a missing one gets a copy so the source
    // array is not shared.
    if (d.m_nContextIDs == null)
      m_nContextIDs = null;
    else if (m_nContextIDs == null)
      m_nContextIDs = (int[]) d.m_nContextIDs.clone();
    else
      System.arraycopy(d.m_nContextIDs, 0, m_nContextIDs, 0, m_nContextIDs.length);

    if (d.m_sContexts == null)
      m_sContexts = null;
    else if (m_sContexts == null)
      m_sContexts = (String[]) d.m_sContexts.clone();
    else
      System.arraycopy(d.m_sContexts, 0, m_sContexts, 0, m_sContexts.length);

    if (d.m_oMetrics == null)
      m_oMetrics = null;
    else if (m_oMetrics == null)
      m_oMetrics = (Object[]) d.m_oMetrics.clone();
    else
      System.arraycopy(d.m_oMetrics, 0, m_oMetrics, 0, m_oMetrics.length);

    // A null source keeps the earlier extra data instead of clearing it.
    if (d.m_sExtraData != null) {
			m_sExtraData = d.m_sExtraData;
		}
		m_nStatus = d.m_nStatus;
	}

	public String toString() {
		String sep = System.getProperty("line.separator");
		// Falls back to a newline when the line.separator property is absent.
		if	( sep == null)
			sep = "\n";

		StringBuffer buf = new StringBuffer();
    if (m_header != null)
      buf.append(m_header.toString());
		buf.append("SetID:\t")	.append(m_nTransSetID) .append(sep)
			 .append("TransID:\t") .append(m_nTransID) .append(sep)
			 .append("Action:\t").append(actionNames[m_action]).append(sep)
			 .append("Status:\t").append(m_nStatus).append(sep)
       .append("SeqNo:\t").append(m_nSequence).append(sep)
       .append("TopInstance:\t").append(Long.toHexString(m_nInstTop)).append(sep)
       .append("ParentInstance:\t").append(Long.toHexString(m_nInstParent)).append(sep)
       .append("SelfInstance:\t").append(Long.toHexString(m_nInstSelf)).append(sep)
			 .append("StartTime:\t") .append(new Date(m_nStartTime)) .append(sep)
			 .append("LastTime:\t").append(new Date(m_nLastTime)) .append(sep);

		buf.append("OperID:\t").append(m_sOPRID).append(sep);
		buf.append("TraceName:\t").append(m_sTraceName).append(sep);

		int	i;
		if (m_nContextIDs != null) {
			for	(i = 0; i < m_nContextIDs.length; i++) {
				// Context values are read at the same index as the context IDs.
				buf.append("Context").append(i)
					 .append("\tID:\t").append(m_nContextIDs[i])
					 .append("\tValue:\t").append(m_sContexts[i])
					 .append(sep);
			}
		}

    if (m_oMetrics != null) {
      for (i = 0; i < m_oMetrics.length; i++) {
        buf.append("Metric").append(i).append("\t").append(m_oMetrics[i]).append(sep);
      }
    }

		buf.append("ExtraData:\t").append(m_sExtraData) .append(sep);
		return buf.toString();
	}

  private static String[] actionNames = { "start", "update", "stop", "atomic" };
  private static String[] statusNames = { "not done", "good", "abort", "failed", "unknown", "timeout"};

	/**
	 * Times are formatted by the given DateFormat. m_header must be non-null, and context and
	 * metric indexes are written 1-based.
	 */
	public void writePPMI( PrintWriter os, DateFormat PPMIDate) {

		os.print("<transaction version=\""); os.print(PSObjVersion);
    os.print("\" setID=\""); os.print(m_nTransSetID);
		os.println( "\" transID=\"" + m_nTransID + "\">");

		os.print("<action>"); os.print(actionNames[m_action]);
    os.println("</action>");

    os.print("<agentID>"); os.print(m_header.m_nID);
    os.println("</agentID>");

    os.print("<startTimeStamp>"); os.print(PPMIDate.format(new Date(m_nStartTime)));
    os.println("</startTimeStamp>");

		os.print("<lastTimeStamp>"); os.print(PPMIDate.format(new Date(m_nLastTime)));
    os.println("</lastTimeStamp>");

    os.print("<timeout>"); os.print(m_nTimeout);
    os.println("</timeout>");

    os.print("<operID>"); os.print(( m_sOPRID != null) ? m_sOPRID : "");
    os.println("</operID>");

    os.print("<traceName>"); os.print(( m_sTraceName != null) ? m_sTraceName : "");
    os.println("</traceName>");

    os.print("<processID>"); os.print(m_header.m_pid);
    os.println("</processID>");

    os.print("<transactionInstanceID type=\"self\">"); os.print(m_nInstSelf);
    os.println("</transactionInstanceID>");

    os.print("<transactionInstanceID type=\"parent\">"); os.print(m_nInstParent);
    os.println("</transactionInstanceID>");

    os.print("<transactionInstanceID type=\"top\">"); os.print(m_nInstTop);
    os.println("</transactionInstanceID>");

    os.print("<sequence>"); os.print(m_nSequence);
    os.println("</sequence>");

		if (m_sContexts != null) {
			for (int i = 0; i < m_sContexts.length; i++) {
        // A null context is skipped, but later contexts keep their own idx; each value is paired
        // with the context ID at the same position.
        if (m_sContexts[i] != null) {
          os.print("<context idx=\""); os.print(i + 1);
          os.print("\" id=\""); os.print(m_nContextIDs[i]); os.print("\"><![CDATA[");
          os.print(EventData.cdata(m_sContexts[i])); os.println("]]></context>");
        }
			}
		}

    os.print("<detail><![CDATA["); os.print(( m_sExtraData != null) ? EventData.cdata(m_sExtraData) : "" );
    os.println("]]></detail>");

    if (m_oMetrics != null) {
      for (int i = 0; i < m_oMetrics.length; i++) {
        // Null metrics are left out. Strings pass through EventData.cdata inside a CDATA section,
        // and other objects print their string form.
        if (m_oMetrics[i] != null) {
          os.print("<metric idx=\""); os.print(i + 1); os.print("\">");
          if (m_oMetrics[i] instanceof String)
            os.print("<![CDATA[");
          os.print((m_oMetrics[i] instanceof String) ? EventData.cdata((String) m_oMetrics[i]) : m_oMetrics[i]);
          if (m_oMetrics[i] instanceof String)
            os.print("]]>");
          os.println("</metric>");
        }
      }
    }

    // status: not done, good, abort, failed, unknown, timeout
    os.print("<status>"); os.print(statusNames[m_nStatus]);
    os.println("</status>");

    os.println("</transaction>");
	}

  /**
   * Unlike key(), builds a new Long on each call from the top instance, so records sharing a top
   * instance give equal keys.
   */
  public Object carpKey() {
		return new Long(m_nInstTop);
	}

  /**
   * super.clone copies fields shallowly, so the three arrays are cloned again to keep the copy's
   * arrays separate. The strings and metric objects inside them stay shared.
   * CloneNotSupportedException is rethrown as BufferException.
   */
  public Object clone() {
    TransData res;
    try {
      res = (TransData) super.clone();
    } catch (CloneNotSupportedException x) {
      throw new BufferException(x.getMessage());
    }
    
    // clone object references
    res.m_nContextIDs = (m_nContextIDs == null) ? null : (int[])m_nContextIDs.clone();
    res.m_sContexts = ( m_sContexts == null) ? null : ( String[])m_sContexts.clone();
    res.m_oMetrics = ( m_oMetrics == null) ? null : ( Object[])m_oMetrics.clone();

    return (res);
  }

}
