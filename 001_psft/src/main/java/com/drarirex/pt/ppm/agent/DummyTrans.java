/*
 * No-op transaction: both start overloads ignore their arguments and return a fresh
 * DummyTransInst, which records nothing. newContexts and newParams still build objects bound to
 * this transaction and getLogger returns the agent's logger, so code written against IPSPerfTrans
 * runs unchanged.
 */
package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;

public class DummyTrans extends IPSPerfTrans implements TransInternal {

	Agent m_agent;

	public DummyTrans(Agent agent) {
		m_agent = agent;
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfTrans#start(IPSPerfParams, IPSPerfContexts, String) */
	public IPSPerfTransInst start(IPSPerfParams params, IPSPerfContexts contexts, String data) {
		return new DummyTransInst(m_agent);
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfTrans#start(long, int, IPSPerfParams, IPSPerfContexts, String) */
	public IPSPerfTransInst start(long time, int timeout, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		return new DummyTransInst(m_agent);
	}

	/** This interface is internal-only, not part of the public API. */
	public boolean isTransactionMasked() {
		// Reports masked for every filter level, unlike Trans, which asks the agent.
		return true;
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfTrans#newContexts() */
	public IPSPerfContexts newContexts() {
		return new IPSPerfContexts(this);
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfTrans#newParams() */
	public IPSPerfParams newParams() {
		return new IPSPerfParams(this);
	}
	
	/** @see com.drarirex.pt.ppm.api.IPSPerfTrans#getLogger() */
	public IPSPerfLogger getLogger() {
		return m_agent.getLogger();
	}
	
}
