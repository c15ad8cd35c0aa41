package com.drarirex.pt.ppm.monitor;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.common.SystemInfo;
import com.drarirex.pt.ppm.monitor.jb.PPMDBInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.PSProperties;

/**
* This class contains state and functions relevant to the PIA/Monitor node it
* represents.
* <br>In addition to storing the aforementioned state, and facilitating complex 
* lookups, this class controls PPMIClients, which manage most of the potentially
* costly interactions with this Agent. How this class make decisions depends on
* its mode of operation.
* @see PPMIClient
**/
public class PPMIClientManager
{
    /**
	* Operational mode. This mode represents normal, production agent use.
	*/
	public static final int MODE_NORMAL = 0;

	/**
	* Operational mode. This mode represents an independent agent mode that 
	* doesn't rely on configuration obtained from the WebProfile; clients are 
	* not started.
	*/
	public static final int MODE_DEBUG = 1;

	/**
	* Configuration file.
	**/
	public static final String CONFIG_FILE = "configuration.properties";
	
	/**
	* URL or IP of application server.
	**/
	public static final String PS_SERVER = "psserver";
	
	/**
	* Username agent uses to login to the Database.
	**/
	public static final String WEB_USER  = "WebUserId";
	
	/**
	* Password agent uses to login to the Database.
	**/
	public static final String WEB_PWD   = "WebPassword";
	
	/**
	* Tracing boolean on/off switch.
	**/
	public static final String TRACING   = "PPMTrace";
	
	/**
	* Config: Switch that sets the buffer size, in kilobytes.
	**/
	public static final String BUFFER_SIZE = "PPMMonitorBufferSize";

	/**
	* Config: Switch that sets the synchronization interval, in seconds.
	**/
	public static final String SYNC_INTERVAL = "PPMSyncInterval";
	
	/**
	 * Managers are keyed by site; get() adds entries and this class never removes them.
	 */
	private static HashMap g_managers = new HashMap();
	private static int g_mode = MODE_NORMAL;

	private HashMap m_groups = new HashMap();
	private HashMap m_sessions = new HashMap();
	private int 	m_nPrefix;
	private int 	m_nCounter = 1;
	private int 	m_nDefaultBufferSize = 50*1024*1024;
	private int 	m_nSyncInterval      = 60000;
	private volatile boolean	m_initialized       = false;
	private boolean m_tracing = false;
	private AgentManager m_agentManager = null;
	
	private static final String PERFMON_AGENT_TYPE = "PERFMON"; 

	private String m_sSite;
	private String	m_webUser = null;
	private String	m_webPWD  = null;
	private String	m_appServer = null;
	private java.util.List  m_otherMonitors = new ArrayList();
	private SystemInfo		m_sysInfo = null;
	private MonitorPool		m_monitorPool = null;
	private PPMDBInterface	m_dbI = null;
	private boolean m_bFatalError = false;

	private IPSPerf	m_reportingAgent = null;

	/**
	* Get a manager based on the URL provided. Throws a 
	* RecoverableMonitorException upon load failure.
	* @param	req		The request whose URL identifies this agent.
	* @return	The appropriate client manager for this URL/site.
	* @see	com.drarirex.pt.ppm.monitor.PPMIClientManager#get(String)
	* @throws	MonitorException
	**/
	public static PPMIClientManager get( HttpServletRequest req ) 
		throws MonitorException
	{
		return get(req, true);
	}

	/**
	* Get a manager based on the URL provided. Throws a 
	* RecoverableMonitorException upon load failure.
	* @param	req		The request whose URL identifies this agent.
	* @param	initialize	Not consulted; the manager is always initialized.
	* @return	The appropriate client manager for this URL/site.
	* @see com.drarirex.pt.ppm.monitor.PPMIClientManager#get(String,boolean)
	* @throws	MonitorException
	**/
	public static PPMIClientManager get( HttpServletRequest req, boolean initialize )
		throws MonitorException
	{
		// The site comes from the request's path info, not its host.
		String psHome = PSHttpUtil.getCurrpsHome(req.getPathInfo());
		if ( psHome == null || psHome.length() == 0 )
		{
			throw new MonitorException("Invalid URL received: " + req.getRequestURL());
		}
		String site = PSHttpUtil.getPSHomePrefixNS(psHome);		
		return get(site, initialize);
	}

	/**
	* Returns the PPMIClientManager connected with the site specified. 
	* @param	site	Indicates site id.
	* @return The appropriate client manager for this URL/site.
	* @see com.drarirex.pt.ppm.monitor.PPMIClientManager#get(String,boolean)
	* @throws	MonitorException
	**/
	public static PPMIClientManager get( String site ) throws MonitorException
	{
		return get(site, true);
	}

	/**
	* Returns the PPMIClientManager connected with the site specified. 
	* @param	site	Indicates site id.
	* @param	initialize	Not consulted; the manager is always initialized.
	* @return The appropriate client manager for this URL/site.
	* @throws	MonitorException
	**/
	public static PPMIClientManager get( String site, boolean initialize )
		throws MonitorException
	{
		PPMIClientManager m=null;
		synchronized(g_managers)
		{
			m = (PPMIClientManager) g_managers.get(site);
			if ( m == null )
			{
				m = new PPMIClientManager(site);
				g_managers.put(site, m);				
			}
		}
		// Initialization runs outside the g_managers lock, so a slow database setup for one site
		// does not block lookups for other sites. A manager whose earlier load failed without a
		// fatal error is retried here on the next call.
		m.initialize(site);
		return m;
	}

	/**
	* Constructor.
	* @param site Indicates the site that this agent represents.
	* @throws MonitorException
	**/
	protected PPMIClientManager( String site ) throws MonitorException
	{
		m_sSite = site;
		// In debug mode loadConfig() does nothing, so tracing stays on for the life of this
		// manager.
		m_tracing = (g_mode == MODE_DEBUG ? true : false);
	}

	/**
	* Loads configuration from the WebProfile. This is normal operating procedure 
	* unless MODE_DEBUG is the current mode.
	* @throws MonitorException
	**/
	private void loadConfig( ) throws MonitorException
	{
		if ( g_mode != MODE_DEBUG )
		{
			PSProperties props = new PSProperties();
			props.setProperty( "psHome", m_sSite);

			MonitorContext.get().log("Loading config: " + m_sSite);
			try
			{
				String completed = PSHttpUtil.getFieldValue(props, "ps.discovery.complete");
				String error = PSHttpUtil.getFieldValue(props, "ps.discovery.error");
				String safeMode = PSHttpUtil.getFieldValue(props, "safeMode");
				// A load counts as complete only when discovery says exactly "true". A discovery
				// error rejects the load only when safeMode is exactly "false".
				if ( !"true".equals(completed) || ((error != null && error.length() > 0) && "false".equals(safeMode)) )
					throw new RecoverableMonitorException("WebProfile load incomplete");
				else
				{
					m_tracing = "true".equals(PSHttpUtil.getFieldValue(props, PPMIClientManager.TRACING));
					if ( m_tracing )
					{
						MonitorContext.get().trace("Tracing Enabled");						
					}
				}
				String bufSize = PSHttpUtil.getFieldValue(props, PPMIClientManager.BUFFER_SIZE);
				String syncInt = PSHttpUtil.getFieldValue(props, PPMIClientManager.SYNC_INTERVAL);
				try
				{
					if ( bufSize != null )
					{
						// The setting is in kilobytes and is stored in bytes, for example 512
						// becomes 524288. The default of 50*1024*1024 is 52428800 bytes.
						m_nDefaultBufferSize = Integer.parseInt(bufSize) * 1024;
						if ( m_tracing )
						{
							MonitorContext.get().trace("BufferSize set to :" + m_nDefaultBufferSize);
						}						
					}
					if ( syncInt != null )
					{
						// The setting is in seconds and is stored in milliseconds, for example 60
						// becomes 60000, which is also the default.
						m_nSyncInterval = Integer.parseInt(syncInt) * 1000;
						if ( m_tracing )
						{
							MonitorContext.get().trace("Synchronization Interval set to :" + m_nSyncInterval);
						}						
					}
				}
				catch ( NumberFormatException x )
				{
					MonitorContext.get().log("Couldn't parse all config options.");
				}
				m_webUser = PSHttpUtil.getFieldValue(props, PPMIClientManager.WEB_USER);
				m_webPWD = PSHttpUtil.getFieldValue(props, PPMIClientManager.WEB_PWD);
				m_appServer = PSHttpUtil.getFieldValue(props, PPMIClientManager.PS_SERVER);
				if ( m_tracing )
				{
					MonitorContext.get().trace("AppServer: "+m_webUser+"@"+m_appServer);
				}
				
			}
			catch ( MonitorException mx )
			{
				throw mx;				
			}
			catch ( Exception x )
			{
				m_bFatalError = true; 
				throw new MonitorException("Couldn't read "+m_sSite+"... Server disabled.", x);
			}
		}
	}

	/**
	* Sets up the Agent to work with the Database (or sometimes not work w/ it).
	* @param site The site this agent is associated with.
	* @throws MonitorException
	**/
	private void initialize(String site) throws MonitorException
	{
		// This unlocked check is the fast path. After a fatal error it returns without retrying,
		// so get() hands back a manager that was never initialized; isReady() reports that state.
		if ( m_initialized || m_bFatalError )
		{
			return;
		}
		synchronized(this)
		{
			// Checked again under the lock because another thread may have finished initializing
			// between the first check and taking the lock.
			if ( m_initialized )
			{
				return;
			}
			// Must run before the database interface is built, because that uses the app server,
			// user and password read here.
			loadConfig();
			if ( g_mode != MODE_DEBUG )
			{
				m_dbI = new PPMDBInterface(m_appServer, m_webUser,
					m_webPWD, null);
			}
			else
			{
				m_dbI = new PPMDBInterface();				
			}
			// This prefix becomes the high half of every id from getNextId().
			m_nPrefix = m_dbI.getUniquePrefix();
			if ( m_tracing )
			{
				MonitorContext.get().trace("Prefix: "+m_nPrefix);
			}			
			m_sysInfo = m_dbI.getSystemInfo();
			if ( m_tracing )
			{
				MonitorContext.get().trace("SystemID: "+m_sysInfo.m_sGUID);
			}			
			// Needs m_nSyncInterval, so it must come after loadConfig().
			m_monitorPool = new MonitorPool(m_dbI.getMonitorURLList(), this, m_nSyncInterval, m_dbI.getKeyStore(), "PerfMon", null);
			m_agentManager = new AgentManager(m_dbI, m_sysInfo);
			m_initialized = true;
		}
	}
	
	/**
	* Updates internal list of monitors so MonitorPool matches the global one.
	* @throws MonitorException
	**/
	public void updateState() throws MonitorException
	{
		// m_monitorPool and m_dbI are null until initialize() completes.
		m_monitorPool.setMembership(m_dbI.getMonitorURLList());
	}
	
	/**
	* Returns true if this agent is currently handling anything.
	**/
	public boolean isActive()
	{
		boolean b=false;
		synchronized( m_groups )
		{
			// Active means at least one client group exists; sessions without groups do not count.
			b = (m_groups.size()>0);
		}
		return b;
	}

    /**
	* Returns true if manager is ready to perform work.
	**/
    public boolean isReady()
	{
		// Reflects only the fatal-error flag, not whether initialization has finished.
		return !m_bFatalError;
	}

	public void addPPMIClient( String sUrl, String sGroupName, int maxBatch, String sId ) throws MonitorException
	{
		// With no group name, the session id becomes the group name, giving the client a group of
		// its own.
		if( sGroupName == null || sGroupName.length() == 0 )
		{
			sGroupName = sId;
		}
		
		PPMIClientGroup group = null;

		// The groups lock is released before the sessions lock is taken, so the two are never held
		// together here.
		synchronized( m_groups )
		{
			group = (PPMIClientGroup) m_groups.get( sGroupName );
			
			if( group == null )
			{
				group = new PPMIClientGroup( this, sGroupName );
				m_groups.put( sGroupName, group );
			}
		}
		synchronized( m_sessions )
		{
			// A null placeholder from addPPMIClientSession() also reads as null here, so a real
			// client replaces it. An id that already has a client is ignored.
			if( m_sessions.get( sId ) == null )
			{
				PPMIClient client = new PPMIClient( sUrl, sId, group, maxBatch, m_nDefaultBufferSize );				
				group.addClient(client);
				m_sessions.put(sId, client);
				if ( g_mode != MODE_DEBUG )
				{
					// In debug mode clients are created and registered but never started.
					client.start();
				}
			}
		}
	}

	public void cancelPPMIClient( String id )
	{
		PPMIClient c=null;
		synchronized( m_sessions )
		{
			c = (PPMIClient)m_sessions.get(id);
		}
		if ( c != null )
		{
			// Only the group is told here; the session entry stays in m_sessions.
			c.getGroup().removeClient(c);
		}
	}


	public void addPPMIClientSession( String id )
	{
		synchronized( m_sessions )
		{
			if ( !m_sessions.containsKey(id) )
			{
				// Marks the id as known without a client: isKnownClient() returns true while
				// getKnownClient() returns null.
				m_sessions.put(id, null);
			}
		}
	}

	public boolean isKnownClient( String id )
	{
		synchronized( m_sessions )
		{
			return m_sessions.containsKey(id);
		}
	}

	public PPMIClient getKnownClient( String id )
	{
		PPMIClient pc = null;
		synchronized( m_sessions )
		{
			pc = (PPMIClient) m_sessions.get(id);			
		}
		return pc;
	}
	
	public Iterator ppmiClientIterator()
	{
		Iterator i=null;
		synchronized(m_sessions)
		{
			// Iterates a snapshot taken under the lock. It may contain null placeholders and does
			// not reflect later changes.
			i = ((HashMap)m_sessions.clone()).values().iterator();
		}
		return i;
	}

	public String getMonitorHash()
	{
		return m_monitorPool.getMonitorHash();
	}


	public String getClientHash()
	{
		int ids=0;
		int urls=0;
		synchronized(m_sessions)
		{
			Iterator i;
			for( i = m_sessions.values().iterator(); i.hasNext(); )
			{
				PPMIClient c = (PPMIClient)i.next();
				if( c != null )
				{
					// XOR makes both totals independent of map order, so the same set of clients
					// always gives the same string. Placeholders are skipped.
					ids ^= c.getID().hashCode();
					urls ^= c.carpHash();
				}
			}
			return "" + ids + "-" + urls;
		}
	}
	
	/**
	* Returns session id if the credentials provided are valid.
	* @param user Name of user.
	* @param pwd Password for user.
	* @throws MonitorException
	**/
	public String getSessionId( String user, String pwd ) throws MonitorException
	{
		String s = m_dbI.checkPPMIClientPerms( user, pwd );
		// The capability string is only tested for null. On success a fresh id is returned instead
		// of it.
		return s==null ? null : ""+getNextId();
	}
	
	/**
	* Returns user capabilities if the credentials provided are valid.
	* @param user Name of user.
	* @param pwd Password for user.
	* @throws MonitorException
	**/
	public String checkPermission( String user, String pwd ) throws MonitorException
	{
		return m_dbI.checkPPMIClientPerms( user, pwd );
	}

	/**
	* Sets up the reporting perf agent instance used for this client manager.  
	* It is maintained here because there is one per site, and one site per client 
	* manager.
	* @param perf An IPSPerf object.
	**/
	public void setReportingAgent(IPSPerf perf)
	{
		m_reportingAgent = perf;
	}

	/**
	* Returns the reporting perf agent instance used for this ClientManager, 
	* or site (whichever way you want to look at it).
	**/
	public IPSPerf getReportingAgent()
	{
		return m_reportingAgent;
	}

	/**
	* Re-initializes the PSPerf agent.
	**/
	public void setupPerfAgent( PSHttpServletRequest psreq, Properties props )
	{
		m_reportingAgent = PIAPerfUtil.reinitializePSPerf(psreq, props, 
				5, PERFMON_AGENT_TYPE);
	}

	/**
	* Completes a request by unsetting the perf correlator.
	* @param psreq DrariRex servlet request.
	* @param props Request properties.
	**/
	public void finishPerfAgent(PSHttpServletRequest psreq, Properties props)
	{
		if (m_reportingAgent != null)
		{
			m_reportingAgent.unsetCorrelator();
		}
		else
		{
			IPSPerf.unsetCorrelator(null);
		}
	}
	
	/**
	* Forwarding function to Database.
	* @param descr AgentInfo objects.
	* @throws MonitorException
	**/
	public java.util.Collection getAgentInfos( Collection descr ) 
		throws MonitorException
	{
		return m_dbI.getAgentInfos(descr);
	}

	/**
	* Forwarding function to Database.
	* @param descr TransDefns objects.
	* @throws MonitorException
	**/
	public java.util.Collection getTransDefns( Collection descr ) 
		throws MonitorException
	{
		return m_dbI.getTransDefns(descr);
	}
	
	/**
	* Forwarding function to Database.
	* @param descr EventDefn objects.
	* @throws MonitorException
	**/
	public java.util.Collection getEventDefns( Collection descr ) 
		throws MonitorException
	{
		return m_dbI.getEventDefns(descr);
	}

	/**
	* Forwarding function to Database.
	* @param descr MetricDefns objects.
	* @throws MonitorException
	**/
	public java.util.Collection getMetricDefns( Collection descr ) 
		throws MonitorException
	{
		return m_dbI.getMetricDefns(descr);
	}

	/**
	* Forwarding function to Database.
	* @param descr ContextDefns objects.
	* @throws MonitorException
	**/
	public java.util.Collection getContextDefns( Collection descr ) 
		throws MonitorException
	{
		return m_dbI.getContextDefns(descr);
	}	
	
	/**
	* Hands the data to the queue of every current client group.
	* @param data Work for the subscribers.
	**/
	public void enqueue( java.util.List data )
	{
		Iterator i=null;

		synchronized(m_groups)
		{
			// Enqueues on a snapshot so m_groups is not held while groups work, and groups removed
			// meanwhile do not disturb the iteration.
			i = ((HashMap)m_groups.clone()).values().iterator();
		}

		while( i.hasNext() )
		{
			PPMIClientGroup g = (PPMIClientGroup)i.next();
			g.enqueue(data);
		}
	}
	
	void removeGroup(String sGroupName)
	{
		synchronized(m_groups)
		{
			m_groups.remove(sGroupName);
		}
	}
	
	void removeSession(String id)
	{
		synchronized(m_sessions)
		{
			m_sessions.remove(id);
		}
	}
	
	public void broadcast( byte[] data, String id )
	{
		m_monitorPool.broadcast(data, id);
	}

	/**
	* Returns a unique ID based on a frequently incremented counter and the 
	* prefix used by this agent for objects it creates.
	**/
	public synchronized long getNextId()
	{
		// The prefix fills the upper 32 bits and the counter the lower ones. For example, prefix 3
		// and counter 1 give 3*4294967296+1 = 12884901889.
		return (((long)m_nPrefix << 32) + m_nCounter++);
	}

	/**
	* Returns prefix for this agent, which is set in the Database as a unique 
	* id.
	**/
	public int getId()
	{
		return m_nPrefix;
	}

	/**
	* Returns the site (psHome, essentially a URL) this agent represents.
	**/
	public String getSite()
	{
		return m_sSite;
	}
	
	/**
	* Returns the agent manager.
	**/
	public AgentManager getAgentManager()
	{
		return m_agentManager;
	}
	
	/**
	* Returns on/off state for tracing switch.
	**/
	public boolean isTracing()
	{
		return m_tracing;
	}
	
	/**
	* Boolean on/off switch that indicates initialization status.
	**/
	public boolean isInitialized()
	{
		return m_initialized;
	}

	/**
	* Returns systemId from DBInterface.
	**/
	public String getSystemGUID( )
	{
		// Valid only after a successful initialize(); before that m_sysInfo is null.
		return m_sysInfo.m_sGUID;
	}
	
	/**
	* Returns PPMIClient instance that corresponds to ID passed in.
	* @param id Session id used internally by the agent.
	**/
	public PPMIClient findPPMIClient( String id )
	{
		PPMIClient c = null;
		synchronized( m_sessions )
		{
			c = (PPMIClient) m_sessions.get(id);
		}
		return c;
	}


	
	
	// Static functionality:

	/**
	* Tells the monitor interface to switch into a mode different than normal.
	* @param mode	MODE_NORMAL or MODE_DEBUG
	**/
	public static void setMode( int mode )
	{
		// Managers read the mode when they are constructed and initialized, so a change does not
		// alter managers that already exist.
		g_mode = mode;
	}

	/**
	* Returns the current mode of operation.
	**/
	public static int getMode()
	{
		return g_mode;
	}

	/**
	* Overrides the prefix used for generated ids. This should not be called 
	* unless you want ids that conflict in the database.
	* @param prefix Prefix/id for this agent.
	**/
	public void setPrefix(int prefix)
	{
		m_nPrefix = prefix;
	}


}
