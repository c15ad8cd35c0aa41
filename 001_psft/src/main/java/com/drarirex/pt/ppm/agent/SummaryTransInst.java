/*
 * Reports a whole transaction in one message instead of start, update and stop. send parses the
 * caller's correlator string, has the agent link it to its parent, cuts operator ID, trace name
 * and extra data to the TransInst limits, and stores one TransData with action 3. The start and
 * last time fields both get the send time.
 */
package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfSummaryTrans;
import com.drarirex.pt.ppm.common.TransData;

public class SummaryTransInst implements IPSPerfSummaryTrans, TransInternal {

	int m_nTransSetID;
	int m_nTransID;
	Agent m_agent;
	int m_nFilterLevel;
	String m_sCorrParent;

	public SummaryTransInst(int nTransSetID, int nTransID, int nFilterLevel, Agent agent) {
		super();
		m_nTransSetID = nTransSetID;
		m_nTransID = nTransID;
		m_agent = agent;
		m_nFilterLevel = nFilterLevel;
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfSummaryTrans#send(String, int, IPSPerfParams, IPSPerfContexts, String) */
	public void send(String sCorrelator, int status, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		long time = System.currentTimeMillis();
		send(sCorrelator, time, status, params, contexts, data);
	} 

	/** @see com.drarirex.pt.ppm.api.IPSPerfSummaryTrans#send(String, long, int, IPSPerfParams, IPSPerfContexts, String) */
	public void send(String sCorrelator, long time, int status, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		// A masked filter level returns before anything is parsed or stored.
		if (m_agent.isMasked(m_nFilterLevel))
			return;

		// The parse passes a null monitor ID; a null or empty sCorrelator gives an all-zero
		// correlator, and a malformed one throws out of send, since nothing here catches it.
		Correlator correlator = m_agent.createCorrelatorFromParent(new Correlator(sCorrelator,null));
		// get operator ID and trace name if they're available
        String operid = correlator.getOperId();
        // if they're too long, then substring them
        if (operid != null)
	    	operid = operid.substring(0, Math.min(operid.length(), TransInst.OPERID_MAXLEN));
        // Limits are 30 characters for operator ID and trace name and 8192 for extra data; a
        // 40-character trace name keeps its first 30.
        String tracename = correlator.getTraceName();
        if (tracename != null)
        	tracename = tracename.substring(0, Math.min(tracename.length(), TransInst.TRACENAME_MAXLEN));

		// if data is too long, then substring it
	    if (data != null)
	    	data = data.substring(0, Math.min(data.length(), TransInst.EXTRADATA_MAXLEN));

		// action 3: summary transaction
		TransData td = new TransData(
				m_nTransSetID, m_nTransID, 0, 3, 
				time, time, m_agent.getTimeoutDefault(), 
				operid, tracename, 
				(contexts == null) ? null : contexts.getIDs(),
				(contexts == null) ? null : contexts.getContexts(),
				(params == null)   ? null : params.getMetrics(),
				data, status,
				correlator.getInstSelf(),
				correlator.getInstParent(),
				correlator.getInstTop());
		m_agent.store(td);
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfSummaryTrans#newContexts() */
	public IPSPerfContexts newContexts() {
		return new IPSPerfContexts(this);
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfSummaryTrans#newParams() */
	public IPSPerfParams newParams() {
		return new IPSPerfParams(this);
	}	
	/** @see com.drarirex.pt.ppm.api.IPSPerfSummaryTrans#getLogger() */
	public IPSPerfLogger getLogger() {
		return m_agent.getLogger();
	}
	
	/**
	 * Answers from the agent's mask for this filter level at call time, unlike DummySummaryTrans,
	 * which always answers true.
	 */
	public boolean isTransactionMasked() {
		return m_agent.isMasked(m_nFilterLevel);
	}

}
