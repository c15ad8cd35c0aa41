/*
 * No-op event: both send overloads discard their arguments and record nothing, while newParams
 * still builds params bound to this event and getLogger returns the agent's logger, so calling
 * code written against IPSPerfEvent runs unchanged.
 */
package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;

public class DummyEvent implements IPSPerfEvent, TransInternal {

	Agent m_agent;

	public DummyEvent(Agent agent) {
		m_agent = agent;
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfEvent#send(IPSPerfParams, String) */
	public void send(IPSPerfParams params, String data) {
		// ignore
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfEvent#send(long, IPSPerfParams, String) */
	public void send(long time, IPSPerfParams params, String data) {
		// ignore
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfEvent#newParams() */
	public IPSPerfParams newParams() {
		return new IPSPerfParams(this);
	}
	
	/** @see com.drarirex.pt.ppm.api.IPSPerfEvent#getLogger() */
	public IPSPerfLogger getLogger() {
		return m_agent.getLogger();
	}
	
}
