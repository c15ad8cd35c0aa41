package com.drarirex.pt.ppm.api;

import com.drarirex.pt.ppm.agent.Agent;
import com.drarirex.pt.ppm.agent.Correlator;
import com.drarirex.pt.ppm.common.RegistrationInfo;

import psft.pt8.pshttp.PSKeyStore;

/**
 * Entry point of the performance API: wraps one running Agent and the thread's correlator.
 * The monitor URL decides the agent's mode: http(s) registers with a monitor, file: writes the
 * records to a file, an empty URL hands out dummy objects.
 */
public class IPSPerf {

	private volatile Agent m_agent;

	private IPSPerf(Agent agent) {
		m_agent = agent;
	}

	/**
	 * Builds and starts an agent. The arguments are those of the Agent constructor.
	 */
	public static IPSPerf init(String sURL, String SystemID, String dbName, String toolsRelease,
			int domainType, String agentType, boolean domainAgent,
			String pid, String hostport, String instance, String serverDir,
			int timeout, IPSPerfLogger logger, IPSPerfSampler sampler,
			PSKeyStore keystore, String nodeAlias, String nodePass) {
		Agent agent = new Agent(sURL, SystemID, dbName, toolsRelease, domainType, agentType,
				domainAgent, pid, hostport, instance, serverDir, timeout, logger, sampler,
				keystore, nodeAlias, nodePass);
		agent.start();
		return new IPSPerf(agent);
	}

	/**
	 * Puts a correlator on the thread's empty stack: sCorr as received from another tier, or a
	 * new one when sCorr is null. The low 4 bits of filter are the filter mask, bit 0x10 asks
	 * for sampling.
	 */
	public static void setCorrelator(String sCorr, int filter, String operId, String traceName,
			IPSPerfLogger logger, String sMonitorSystemID) {
		Agent.setCorrelator(sCorr, filter, operId, traceName, logger, sMonitorSystemID);
	}

	/** Empties the thread's correlator stack. */
	public static void unsetCorrelator(IPSPerfLogger logger) {
		Agent.unsetCorrelator(logger);
	}

	/**
	 * @return the thread's current correlator as mask|sample|self|parent|top|operId|traceName|sysId,
	 *         or null when there is none
	 */
	public static String getCurrentCorrelator() {
		Correlator c = Agent.getCurrentCorrelator();
		return (c == null) ? null : c.toString();
	}

	public Agent getAgent() {
		return m_agent;
	}

	public IPSPerfTrans newTransaction(int nTransSetID, int nTransID, int nFilterMask) {
		return m_agent.newTransaction(nTransSetID, nTransID, nFilterMask);
	}

	public IPSPerfEvent newEvent(int nEventSetID, int nEventID, int nFilterMask) {
		return m_agent.newEvent(nEventSetID, nEventID, nFilterMask);
	}

	public int getSamplingRate() {
		return m_agent.getSamplingRate();
	}

	public boolean getTraceEnabled() {
		return m_agent.getTraceEnabled();
	}

	public int getSampleInterval() {
		return m_agent.getSampleInterval();
	}

	/** @return the top instance id of the thread's current correlator, 0 when there is none */
	public long getCurrentTopInstanceID() {
		Correlator c = Agent.getCurrentCorrelator();
		return (c == null) ? 0 : c.getInstTop();
	}

	public void setCorrelator(String sCorr, int filter, String operId, String traceName) {
		m_agent.setCorrelator(sCorr, filter, operId, traceName);
	}

	public void unsetCorrelator() {
		m_agent.unsetCorrelator();
	}

	/**
	 * Points the agent at another monitor URL or keystore. When either differs, a new agent is
	 * built with the old one's registration data, logger, sampler, node and proxy settings and
	 * state notifier, and the old one is shut down (its buffer is flushed one last time).
	 */
	public synchronized void reinitialize(String sURL, PSKeyStore keystore) {
		Agent old = m_agent;
		RegistrationInfo reg = old.getRegistrationInfo();
		String oldURL = (reg.m_sURL == null) ? "" : reg.m_sURL;
		String newURL = (sURL == null) ? "" : sURL;
		if (oldURL.equals(newURL) && old.getKeyStore() == keystore)
			return;

		Agent agent = new Agent(newURL, reg.m_SystemID, reg.m_sDBName, reg.m_sToolsRel,
				reg.m_nDomainType, reg.m_agentType, reg.m_bDomainAgent, reg.m_pid,
				reg.m_hostport, reg.m_sInstance, reg.m_sServerDir,
				old.getProxyHost(), old.getProxyPort(), old.getTimeoutDefault(),
				old.getLogger(), old.getSampler(), keystore, old.getNodeAlias(), old.getNodePass());
		agent.setStateNotifier(old.getStateNotifier());
		agent.start();
		m_agent = agent;
		old.shutdown();
		if (old.getLogger() != null)
			old.getLogger().log("Performance agent reinitialized, monitor URL: " + newURL);
	}
}
