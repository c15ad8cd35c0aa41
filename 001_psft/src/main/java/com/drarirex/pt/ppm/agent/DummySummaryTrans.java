package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfSummaryTrans;

public class DummySummaryTrans implements IPSPerfSummaryTrans, TransInternal {

	Agent m_agent;

	public DummySummaryTrans(Agent agent) {
		m_agent = agent;
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfSummaryTrans#send(String, int, IPSPerfParams, IPSPerfContexts, String) */
	public void send(String sCorrelator, int status, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		// ignore
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfSummaryTrans#send(String, long, int, IPSPerfParams, IPSPerfContexts, String) */
	public void send(String sCorrelator, long time, int status, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		// ignore
	}

	/** This interface is internal-only, not part of the public API. */
	public boolean isTransactionMasked() {
		return true;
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
	
}
