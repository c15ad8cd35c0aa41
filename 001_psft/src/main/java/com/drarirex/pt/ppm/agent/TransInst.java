package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;
import com.drarirex.pt.ppm.common.TransData;

import java.io.Serializable;

public class TransInst implements IPSPerfTransInst {
	
	private Agent m_agent;
	/** This is the ID set. */
	private int m_nTransSetID;
	/** This is the ID of the transactions in this set.*/
	private int m_nTransID;
	private Correlator m_correlator = null;
	/** Timeout passed on with the transaction data. */
	private int m_nTimeout;
	private TransData m_data = null;
	/** This is the maximum length of the extra data string. */
	static final int EXTRADATA_MAXLEN	= 8192;
	/** This is the maximum length of the operator id String. */
	static final int OPERID_MAXLEN		= 30;
	/** This is the maximum length of the trace name String. */
	static final int TRACENAME_MAXLEN	= 30;
	
	public TransInst (int nTransSetID, int nTransID, int nTimeout, Agent agent) {
		m_nTransSetID=nTransSetID;
		m_nTransID=nTransID;
		m_nTimeout=nTimeout;
		m_agent=agent;
	}
	
	void start(IPSPerfParams params, IPSPerfContexts contexts, String data)
	{
		long	time = System.currentTimeMillis();
		start(time, params, contexts, data);
	}

	void start(long time, IPSPerfParams params, IPSPerfContexts contexts, String data)
	{
		m_correlator = m_agent.createCorrelator();
		
		// get operator ID and trace name if they're available
        String operid = m_correlator.getOperId();
        // if they're too long, then substring them
        if (operid != null)
	    	operid = operid.substring(0, Math.min(operid.length(), OPERID_MAXLEN));
        String tracename = m_correlator.getTraceName();
        if (tracename != null)
        	tracename = tracename.substring(0, Math.min(tracename.length(), TRACENAME_MAXLEN));

		// if data is too long, then substring it
	    if (data != null)
	    	data = data.substring(0, Math.min(data.length(), EXTRADATA_MAXLEN));
	    
		// action 0: start, status 0: running
		m_data = new TransData(m_nTransSetID, m_nTransID, 0, 0, 
				time, time, m_nTimeout, operid, tracename,
				(contexts == null) ? null : contexts.getIDs(),
				(contexts == null) ? null : contexts.getContexts(),
				(params==null) ? null : params.getMetrics(),
				data, 0,
				m_correlator.getInstSelf(),
				m_correlator.getInstParent(),
				m_correlator.getInstTop());
		m_agent.store(m_data);
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfTransInst#update(IPSPerfParams, IPSPerfContexts, String) */
	public void update(IPSPerfParams params, IPSPerfContexts contexts, String data){
		long time = System.currentTimeMillis();
		update(time, params, contexts, data);
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfTransInst#update(long, IPSPerfParams, IPSPerfContexts, String) */
	public void update(long time, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		try {
			if (time < m_data.m_nStartTime)
				m_agent.getLogger().log("Negative Duration, before:"+m_data);

			// action 1: update
			m_data.m_action = 1;
			m_data.m_nSequence++;
			m_data.m_nLastTime = time;
			
			m_data.m_nContextIDs = (contexts == null) ? null : contexts.getIDs();
			m_data.m_sContexts = (contexts == null) ? null : contexts.getContexts();
			m_data.m_oMetrics = (params == null) ? null : params.getMetrics();
			
			// if data is too long, then substring it
		    if (data != null && data.length() > EXTRADATA_MAXLEN)
		    	data = data.substring(0, EXTRADATA_MAXLEN);
		    
			m_data.m_sExtraData = data;

			m_data.m_nStatus = 0;

			if (time < m_data.m_nStartTime)
				m_agent.getLogger().log("Negative Duration, after:"+m_data);
			
			m_agent.store(m_data);
		} catch (Exception x) {
			try {
				m_agent.getLogger().log(x.getMessage(), x);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfTransInst#stop(int, IPSPerfParams, IPSPerfContexts, String) */
	public void stop(int nStatus, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		long time = System.currentTimeMillis();
		stop(nStatus, time, params, contexts, data);
	}

	/** @see com.drarirex.pt.ppm.api.IPSPerfTransInst#stop(int, long, IPSPerfParams, IPSPerfContexts, String) */
	public void stop(int nStatus, long time, IPSPerfParams params, IPSPerfContexts contexts, String data) {
		try {

			if (time < m_data.m_nStartTime)
				m_agent.getLogger().log("Negative Duration, before:"+m_data);
			
			// action 2: stop
			m_data.m_action = 2;
			m_data.m_nSequence++;
			m_data.m_nLastTime = time;
			
			if (contexts != null) {
				m_data.m_nContextIDs = contexts.getIDs();
				m_data.m_sContexts = contexts.getContexts();
			}
			if (params != null)	{
				m_data.m_oMetrics = params.getMetrics();
			}
			if (data!=null) {
				// if data is too long, then substring it
			    data = data.substring(0, Math.min(data.length(), EXTRADATA_MAXLEN));
			    
				m_data.m_sExtraData = data;
			}			
			m_data.m_nStatus = nStatus;

			if (!m_agent.removeCorrelator(m_correlator))
				m_agent.getLogger().log("Current PMU:"+m_data);
			
			if (time < m_data.m_nStartTime)
				m_agent.getLogger().log("Negative Duration, after:"+m_data);

			m_agent.store(m_data);
		} catch (Exception x) {
			try {
				m_agent.getLogger().log(x.getMessage(), x);
			} catch (Exception e) {
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
		}
		return;
	}
			
	/** @see com.drarirex.pt.ppm.api.IPSPerfTransInst#getCorrelator() */
	public String getCorrelator() {
		return m_correlator.toString();
	}
	
	/** Serializable snapshot of the transaction data and its correlator. */
	public Object toSerialObj() {
		return new SerialData(this);
	}
	
	public void fromSerialObj(Object o) {
		if (o instanceof SerialData) {
			SerialData s = (SerialData)o;
			m_data = s.d;
			m_correlator = new Correlator(s.c, m_agent.getMonitorSystemID());
		}
	}

	private class SerialData implements Serializable {
	
		public TransData d;
		public String c;
	
		public SerialData(TransInst ti) {
			d = ti.m_data;
			c = ti.m_correlator.toString();
		}
	}


}
