package com.drarirex.pt.ppm.monitor.jb;

import com.drarirex.pt.ppm.common.SystemInfo;
import com.drarirex.pt.ppm.monitor.MonitorException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;

import psft.pt8.jb.PPMInstrumentorDBInterface;
import psft.pt8.jb.PPMResult;
import psft.pt8.jb.PPMSession;
import psft.pt8.net.NetSession;
import psft.pt8.pshttp.PSKeyStore;
import psft.pt8.util.PSProperties;

/**
 * The monitor's view of the application server. System info and the keystore come through the
 * agents' PPMInstrumentorDBInterface; the monitor-only PpmMonSvc commands (unique prefix,
 * monitor URL list) run over a session of its own, opened on first use.
 * <p>
 * Built without arguments (debug mode) it answers from this process alone: prefixes from a
 * counter seeded with the clock, the host name as system id, no cluster and no keystore, and it
 * accepts no PPMI client login.
 */
public class PPMDBInterface
{
	private static int g_nextPrefix = (int) ((System.currentTimeMillis() / 1000) & 0x3FFFFFFF);

	private PPMInstrumentorDBInterface m_instr = null;
	private PPMSession m_session = null;
	private PSProperties m_properties = null;
	private String m_appServ = null;
	private String m_user = null;
	private String m_pwd = null;

	public PPMDBInterface()
	{
	}

	/**
	 * No connection is made here; the first request opens it.
	 */
	public PPMDBInterface(String appServ, String user, String pwd, PSProperties properties)
		throws MonitorException
	{
		m_appServ = appServ;
		m_user = user;
		m_pwd = pwd;
		m_properties = properties;
		try
		{
			m_instr = new PPMInstrumentorDBInterface(appServ, user, pwd, properties);
		}
		catch (Exception x)
		{
			throw new MonitorException("Cannot reach the application server " + appServ + ": " + x.getMessage(), x);
		}
		m_session = new PPMSession(null, null, properties);
	}

	private boolean isDebug()
	{
		return m_instr == null;
	}

	/**
	 * A prefix no other monitor or agent of the system holds.
	 */
	public int getUniquePrefix() throws MonitorException
	{
		if (isDebug())
		{
			synchronized (PPMDBInterface.class)
			{
				return g_nextPrefix++;
			}
		}
		return request(PPMMonitorSvc.MSG_GET_UNIQUE_PREFIX).m_nPrefix;
	}

	public SystemInfo getSystemInfo() throws MonitorException
	{
		if (isDebug())
		{
			SystemInfo info = new SystemInfo();
			try
			{
				info.m_sGUID = InetAddress.getLocalHost().getHostName();
			}
			catch (Exception x)
			{
				info.m_sGUID = "localhost";
			}
			info.m_sDBName = "";
			info.m_sToolsRel = "";
			return info;
		}
		try
		{
			return m_instr.getSystemInfo();
		}
		catch (Exception x)
		{
			throw new MonitorException(x.getMessage(), x);
		}
	}

	/**
	 * The PPMI URLs of the monitors of this system, this one included.
	 */
	public Collection getMonitorURLList() throws MonitorException
	{
		if (isDebug())
			return new ArrayList();
		return request(PPMMonitorSvc.MSG_GET_MONITOR_URL_LIST).m_urls;
	}

	public PSKeyStore getKeyStore()
	{
		if (isDebug())
			return null;
		return m_instr.getKeyStore();
	}

	/**
	 * Signs on to the application server as user: when that succeeds the user may act as a PPMI
	 * client, and the user id is returned; null means refused.
	 */
	public String checkPPMIClientPerms(String user, String pwd) throws MonitorException
	{
		if (isDebug() || user == null || user.length() == 0)
			return null;
		PPMSession s = new PPMSession(null, null, m_properties);
		try
		{
			PPMResult res = s.connect(m_appServ, user, pwd);
			return res.getSucceeded() ? user : null;
		}
		catch (Exception x)
		{
			throw new MonitorException("Login check failed: " + x.getMessage(), x);
		}
		finally
		{
			if (s.getSession() != null)
				s.disconnect();
		}
	}

	public Collection getAgentInfos(Collection descr) throws MonitorException
	{
		throw notServed("agent infos");
	}

	public Collection getTransDefns(Collection descr) throws MonitorException
	{
		throw notServed("transaction definitions");
	}

	public Collection getEventDefns(Collection descr) throws MonitorException
	{
		throw notServed("event definitions");
	}

	public Collection getMetricDefns(Collection descr) throws MonitorException
	{
		throw notServed("metric definitions");
	}

	public Collection getContextDefns(Collection descr) throws MonitorException
	{
		throw notServed("context definitions");
	}

	/** PpmMonSvc has no command for the definitions. */
	private MonitorException notServed(String what)
	{
		return new MonitorException("The application server does not serve " + what + ".");
	}

	private synchronized PPMMonitorSvc request(int cmd) throws MonitorException
	{
		try
		{
			if (m_session.getSession() == null)
			{
				PPMResult res = m_session.connect(m_appServ, m_user, m_pwd);
				if (!res.getSucceeded())
					throw new MonitorException("Ppm JoltSession to " + m_appServ + " not created, reason: " + res.getMessage());
			}
			NetSession session = m_session.getSession();
			PPMMonitorSvc svc = new PPMMonitorSvc(session, cmd);
			svc.requestService();
			return svc;
		}
		catch (MonitorException x)
		{
			throw x;
		}
		catch (Exception x)
		{
			if (m_session.getSession() != null)
				m_session.disconnect();
			throw new MonitorException("Error connecting to AppServer, " + x.getMessage(), x);
		}
	}
}
