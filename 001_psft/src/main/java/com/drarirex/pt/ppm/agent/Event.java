/*
 * Records single events: send checks the agent's mask for this filter level, fills in a missing
 * time, truncates the extra data to 8192 characters and hands the agent an EventData carrying a
 * fresh instance ID. The overload without a time delegates with the current clock.
 */
package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.common.EventData;

public class Event implements IPSPerfEvent, TransInternal {
	int m_nEventSetID;
	int m_nEventID;
	Agent m_agent;
	int m_nFilterLevel;
	private static final int EXTRADATA_MAXLEN	= 8192;

	public Event(int nEventSetID, int nEventID, Agent agent, int nFilterLevel) {
		super();
		m_nEventSetID = nEventSetID;
		m_nEventID = nEventID;
		m_agent = agent;
		m_nFilterLevel = nFilterLevel;
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfEvent#send(IPSPerfParams, String) */
	public void send(IPSPerfParams params, String data) {
		send(System.currentTimeMillis(), params, data);
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfEvent#send(long, IPSPerfParams, String) */
	public void send(long time, IPSPerfParams params, String data) {
		// Checked first, so a masked event builds no EventData and draws no instance ID.
		if (m_agent.isMasked(m_nFilterLevel))
			return;

		// Zero means now; any other value, negative included, is used as given.
		if (time == 0)
			time = System.currentTimeMillis();
		
		// if data is too long, then substring it
	    if (data != null)
	    	data = data.substring(0, Math.min(data.length(), EXTRADATA_MAXLEN));

		// Null params yield null metrics rather than an error.
		EventData ev = new EventData(m_nEventSetID, m_nEventID, time, m_nFilterLevel, 
						(params == null) ? null : params.getMetrics(),
					    data, m_agent.newInstanceId());
		m_agent.store(ev);
		return;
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
