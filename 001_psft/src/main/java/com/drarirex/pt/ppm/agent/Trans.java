/*
 * Creates transaction instances: each start overload asks the agent whether this filter level is
 * masked and, if so, returns a no-op DummyTransInst. Otherwise it builds a TransInst with the set
 * and transaction IDs, starts it so the start record is stored, and returns it. An Exception along
 * the way is logged and a DummyTransInst is returned instead of propagating it.
 */
package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;

public class Trans extends IPSPerfTrans implements TransInternal {

	int m_nTransSetID;
	int m_nTransID;
	Agent m_agent;
	int m_nFilterLevel;

	public Trans(int nTransSetID, int nTransID, Agent myAgent, int nFilterLevel) {
		super();
		m_agent = myAgent;
		m_nTransSetID = nTransSetID;
		m_nTransID = nTransID;
		m_nFilterLevel = nFilterLevel;
	}
	
	/** @see com.drarirex.pt.ppm.api.IPSPerfTrans#start(IPSPerfParams, IPSPerfContexts, String) */
	public IPSPerfTransInst start(IPSPerfParams params, IPSPerfContexts contexts, String data) {
		try {
		
			if (m_agent.isMasked(m_nFilterLevel))
				return new DummyTransInst(m_agent);
			
			// This overload has no timeout argument, so the agent default is always used.
			TransInst inst = new TransInst(m_nTransSetID, m_nTransID, m_agent.getTimeoutDefault(), m_agent);
			inst.start(params, contexts, data);
			return inst;
		} catch (Exception x) {
			// Logging is guarded as well: if the logger fails, its error goes to stderr and the
			// dummy is still returned.
			try {
				m_agent.getLogger().log(x.getMessage(), x);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
			return new DummyTransInst(m_agent);
		}
	} 

	/** @see com.drarirex.pt.ppm.api.IPSPerfTrans#start(long, int, IPSPerfParams, IPSPerfContexts, String) */
	public IPSPerfTransInst start(long time, int timeout, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		try {
			
			if (m_agent.isMasked(m_nFilterLevel))
				return new DummyTransInst(m_agent);

	        // Zero time means now, and a timeout of zero or less falls back to the agent default,
	        // so timeout -1 becomes getTimeoutDefault().
	        if (time == 0)
	        	time = System.currentTimeMillis();
	        
	        if (timeout <= 0)
	        	timeout = m_agent.getTimeoutDefault();
	
			TransInst inst = new TransInst(m_nTransSetID, m_nTransID, timeout, m_agent);
			inst.start(time, params, contexts, data);
			return inst;
		} catch (Exception x) {
			try {
				m_agent.getLogger().log(x.getMessage(), x);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
			return new DummyTransInst(m_agent);
		}
	}

	/** This interface is internal-only, not part of the public API. */
	public boolean isTransactionMasked() {
		return m_agent.isMasked(m_nFilterLevel);
	}
	/** @see com.drarirex.pt.ppm.api.IPSPerfTrans#newContexts() */
	public IPSPerfContexts newContexts() {
		return new IPSPerfContexts(this);
	}	
	/** @see com.drarirex.pt.ppm.api.IPSPerfTrans#newParams() */
	public IPSPerfParams newParams() {
		return new IPSPerfParams(this);
	}
	
	public IPSPerfLogger getLogger() {
		return m_agent.getLogger();
	}
	
}
