/*
 * Holds the instance IDs (self, parent, top), filter mask, sample flag, operator ID, trace name
 * and monitor system ID that tie a transaction instance into its parent chain, and converts them
 * to and from a pipe-delimited string. toString writes the fields in the same order the String
 * constructor reads them, so the two must change together. setParent copies a parent's context
 * into a child, and CorrelatorStack sets and clears the on-stack flag as it pushes and pops.
 */
package com.drarirex.pt.ppm.agent;

import java.util.StringTokenizer;

/** Correlates a transaction instance with its parent and top-level instances.
 **
 */
public class Correlator {

	/**
	 * StringTokenizer treats this as a delimiter set and skips empty fields, so an empty or
	 * '|'-containing operator ID or trace name shifts every later field on parsing.
	 */
	private final static String DELIM = "|";
		
	// m_instTop will be empty for Dummies
	private long m_instTop = 0;
	// true while the correlator is held on a CorrelatorStack
	private boolean m_bOnStack = false;

	private long m_instSelf = 0;
	private long m_instParent = 0;
	
	private String m_operId = "_unknown_";
	/**
	 * A single space rather than empty, so the field still yields its own token when the string is
	 * parsed back.
	 */
	private String m_traceName = " ";
	private String m_sMonitorSystemID = "";

	/** This is the FilterMask. */
	private int	m_nFilterMask	= 0;
	/** This indicates whether parent was sampled. */
	private boolean 	m_bSample		= false;
	
	/**
	 * Starts a root: the instance is its own top and the parent stays 0.
	 */
	public Correlator(long instSelf, String monitorSystemID) {
		m_instTop = instSelf;
		m_instSelf = instSelf;
		m_sMonitorSystemID = monitorSystemID;
	}
	
	/**
	 * Expects mask|sample|self|parent|top|operId|traceName with an optional monitor ID; e.g.
	 * "5|1|42|7|3|op|tr" gives mask 5, sampled, self 42, parent 7, top 3 and monitor "". A null or
	 * empty string leaves all IDs 0 and keeps the given monitor ID. Fewer than seven tokens throws
	 * NoSuchElementException, and bad numbers throw NumberFormatException.
	 */
	public Correlator(String sCorr, String monitorSystemID) {
		if (sCorr != null && sCorr.length() > 0) {
			StringTokenizer st = new StringTokenizer(sCorr, DELIM);
			m_nFilterMask = Integer.parseInt(st.nextToken());
			m_bSample = Integer.parseInt(st.nextToken()) == 1;
			m_instSelf = Long.parseLong(st.nextToken());
			m_instParent = Long.parseLong(st.nextToken());
			m_instTop = Long.parseLong(st.nextToken());
			m_operId = st.nextToken();
			m_traceName = st.nextToken();
			if (st.hasMoreTokens()) {
				m_sMonitorSystemID = st.nextToken();
			} else {
				m_sMonitorSystemID = "";
			}
		} else {
			m_sMonitorSystemID = monitorSystemID;
		}
	}
	
	/**
	 * Top and parent IDs are taken only when the parent has a nonzero top, so an all-zero parent
	 * leaves this correlator's own IDs; mask, sample flag, operator ID and trace name are always
	 * inherited. parent must not be null.
	 */
	public void setParent(Correlator parent) {
		if (parent.m_instTop != 0) {
			m_instTop    = parent.m_instTop;
			m_instParent = parent.m_instSelf;
		}
		m_nFilterMask = parent.m_nFilterMask;
		m_bSample = parent.m_bSample;
		m_operId = parent.m_operId;
		m_traceName = parent.m_traceName;
	}
	
	public boolean isOnStack() {
		return m_bOnStack;
	}
	
	public void setOnStack(boolean b) {
		m_bOnStack = b;
	}
	
	public boolean isDummy() {
		return 0 == m_instTop && 0 == m_instSelf && 0 == m_instParent;
	}
	/** String form of the correlator, as parsed back by the String constructor. */
	public String toString() {
	     // With default strings and an empty monitor ID, mask 5, sampled, self 42, parent 7 and
	     // top 3 give "5|1|42|7|3|_unknown_| |".
	     return "" + m_nFilterMask +            DELIM +
			         (m_bSample ? '1' : '0') +  DELIM +
	                    m_instSelf +               DELIM +
	                    m_instParent +	          DELIM +
	                    m_instTop +                DELIM +
	                    m_operId +	              DELIM +
	                    m_traceName + DELIM +
	                    m_sMonitorSystemID;
	}
	
	public long getInstSelf() { 
		return m_instSelf; 
	}
	
	public long getInstParent() { 
		return m_instParent; 
	}
	
	public long getInstTop() { 
		return m_instTop; 
	}
	
	public int getFilterMask() {
		return m_nFilterMask;
	}
	
	public boolean isSampled() {
		return m_bSample;
	}
	
	public String getOperId() {
		return m_operId;
	}
	
	public String getTraceName() {
		return m_traceName;
	}
	
	public String getMonitorSystemID() {
		return m_sMonitorSystemID;
	}
	
	public void setInstTop(long instTop) {
		this.m_instTop = instTop;
	}
	
	public void setInstParent(long instParent) {
		this.m_instParent = instParent;
	}
	
	public void setFilterMask(int nFilterMask) {
		this.m_nFilterMask = nFilterMask;
	}
	
	public void setSampled(boolean bSample) {
		this.m_bSample = bSample;
	}
	
	public void setOperId(String operId) {
		this.m_operId = operId;
	}
	
	public void setTraceName(String traceName) {
		this.m_traceName = traceName;
	}

}
