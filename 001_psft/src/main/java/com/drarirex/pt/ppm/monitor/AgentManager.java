package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.common.ConfigState;
import com.drarirex.pt.ppm.common.RegistrationInfo;
import com.drarirex.pt.ppm.common.RegistrationResponse;
import com.drarirex.pt.ppm.common.SystemInfo;
import com.drarirex.pt.ppm.monitor.jb.PPMDBInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Keeps the agents registered with this monitor, per system id: the settings handed to each and
 * the time it last got in touch.
 * <p>
 * Each registration gets a fresh unique prefix from the database, so the instance ids of agents
 * never clash, also across restarts; the prefix doubles as the agent id.
 */
public class AgentManager
{
	/**
	 * What is known about one registered agent.
	 */
	public static class CacheInfo
	{
		public long lastCommunicationTime;
		public ConfigState configState;
		public RegistrationInfo registrationInfo;

		CacheInfo(RegistrationInfo info, ConfigState config)
		{
			registrationInfo = info;
			configState = config;
			lastCommunicationTime = System.currentTimeMillis();
		}
	}

	private PPMDBInterface m_dbI;
	private SystemInfo m_sysInfo;
	/** system id -> (agent id -> CacheInfo) */
	private HashMap m_systems = new HashMap();

	public AgentManager(PPMDBInterface dbI, SystemInfo sysInfo)
	{
		m_dbI = dbI;
		m_sysInfo = sysInfo;
	}

	/**
	 * Registers an agent and answers with its id, prefix, settings and this monitor's system id.
	 */
	public RegistrationResponse getRegistrationData(RegistrationInfo info) throws MonitorException
	{
		int prefix = m_dbI.getUniquePrefix();
		long id = prefix;
		ConfigState config = new ConfigState();
		synchronized (m_systems)
		{
			agents(info.m_SystemID, true).put(Long.valueOf(id), new CacheInfo(info, config));
		}
		return new RegistrationResponse(config, id, prefix, m_sysInfo.m_sGUID);
	}

	/**
	 * Notes that agent id of system sys got in touch and returns its settings. An agent this
	 * monitor does not know (it registered before a restart) must register again.
	 */
	public ConfigState getConfigState(long id, String sys) throws RecoverableMonitorException
	{
		CacheInfo ci = null;
		synchronized (m_systems)
		{
			TreeMap agents = agents(sys, false);
			if (agents != null)
				ci = (CacheInfo) agents.get(Long.valueOf(id));
		}
		if (ci == null)
			throw new RecoverableMonitorException("Unknown agent " + id + " of system " + sys + ", agent must register.");
		ci.lastCommunicationTime = System.currentTimeMillis();
		return ci.configState;
	}

	/** The system ids with registered agents (a snapshot). */
	public Iterator getSystemIterator()
	{
		synchronized (m_systems)
		{
			return new ArrayList(m_systems.keySet()).iterator();
		}
	}

	/** Map.Entry of agent id (Long) to CacheInfo for the agents of system sys (a snapshot). */
	public Iterator getAgentIterator(String sys)
	{
		synchronized (m_systems)
		{
			TreeMap agents = agents(sys, false);
			if (agents == null)
				return new ArrayList().iterator();
			return new ArrayList(((TreeMap) agents.clone()).entrySet()).iterator();
		}
	}

	private TreeMap agents(String sys, boolean create)
	{
		String key = (sys == null) ? "" : sys;
		TreeMap agents = (TreeMap) m_systems.get(key);
		if (agents == null && create)
		{
			agents = new TreeMap();
			m_systems.put(key, agents);
		}
		return agents;
	}
}
