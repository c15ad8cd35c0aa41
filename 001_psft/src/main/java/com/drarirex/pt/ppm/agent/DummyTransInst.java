package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;

public class DummyTransInst implements IPSPerfTransInst {
	
	private Agent m_agent;
	
	public DummyTransInst(Agent agent) {
		m_agent = agent;
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfTransInst#update(IPSPerfParams, IPSPerfContexts, String) */
	public void update(IPSPerfParams params, IPSPerfContexts contexts, String data) {
		// ignore
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfTransInst#update(long, IPSPerfParams, IPSPerfContexts, String) */
	public void update(long time, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		// ignore
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfTransInst#stop(int, IPSPerfParams, IPSPerfContexts, String) */
	public void stop(int status, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		// ignore
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfTransInst#stop(int, long, IPSPerfParams, IPSPerfContexts, String) */
	public void stop(int status, long time, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		// ignore
	}
	
	/** @see com.drarirex.pt.ppm.api.IPSPerfTransInst#getCorrelator() */
	public String getCorrelator() {
		return Agent.getCurrentCorrelator().toString();
	}
}
