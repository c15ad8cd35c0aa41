/*
 * Connects web server requests to a performance monitoring agent. reinitializePSPerf creates one
 * agent per site and agent type on demand, through initializePSPerf, from a monitor URL, system
 * info and keystore read from a database interface, and caches it in the session properties.
 * setupPerf is called at the start of a request and puts a correlator on the current thread, taken
 * from a request header, a named-trace cookie or the sampling counter. finishPerf removes that
 * correlator afterwards. Named traces are started and stopped by request parameters and carried
 * between requests in a cookie whose name includes the monitor system ID.
 */
package psft.pt8.util;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.common.SystemInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.auth.PSCacheHashTable;
import psft.pt8.jb.JBEntry;
import psft.pt8.jb.PPMInstrumentorDBInterface;
import psft.pt8.keystore.KeyStore;
import psft.pt8.keystore.X509CertificateCollection;
import psft.pt8.net.NetSession;
import psft.pt8.pshttp.DisconnectedKeyStoreImpl;
import psft.pt8.pshttp.PSKeyStore;

public class PIAPerfUtil implements java.io.Serializable
{

	/**
	 * Agent type used by the overloads without an agent type; with domain type 1 it gives the
	 * session key "psperf1WEBSERVER".
	 */
	private static final String PIA_AGENT_TYPE = "WEBSERVER";

	/**
	 * When a request carries this header, setupPerf uses its value as the correlator and skips
	 * named traces and sampling.
	 */
	public static final String PERF_CORRELATOR_HEADER = "PSPerfCorrelator";
	/**
	 * Alias of the client certificate in the keystores handed to the domain monitor and the agent,
	 * and the alias getKeyStore registers the session's client certificate under.
	 */
	public static final String CLIENT_CERT_ALIAS = "PerfMon";
	// cookie to control named traces
	static final String PERF_NAMED_TRACE = "PSPerfNamedTrace";

	/* the request parameter names for named trace commands */
	private static final String PERF_TRACE_CMD_NAME = "PPMHCOMMAND"; // the name of the trace command parameter
	/**
	 * Compared after trimming, so " 1 " also starts a trace; any value other than these two does
	 * nothing.
	 */
	private static final String PERF_TRACE_CMD_START = "1"; // the value for the start trace command
	private static final String PERF_TRACE_CMD_STOP = "2"; // the value for the stop trace command
	private static final String PERF_TRACE_NAME = "PPMHTRACENAME"; // the name of the optional trace name parameter
	private static final String PERF_TRACE_FILTER = "PPMHFILTER"; // the name of the optional filter level parameter

	// used to keep track of whether the Perf agent is disabled
	private static int g_PerfDisabled = -1;

	// used to keep track of Perf toolkit safe mode
	private static int g_PerfSafeMode = -1;

	// if not found, create and cache it on the request

	static public PIAPerfEnv getPSPerfEnv(PSHttpServletRequest psreq, Properties sessionProp)
	{
		// The result is cached as the request attribute "psperfenv", so operator ID, session ID
		// and remote address are gathered once per request. Each value stays an empty string when
		// its source is missing, for example when there is no HTTP session or no JBridge entry.
		if (psreq == null || sessionProp == null)
		{
			return null;
		}

		HttpServletRequest req = psreq.getOriginalRequest();
		PIAPerfEnv ret = (PIAPerfEnv) (req.getAttribute("psperfenv"));
		if (ret == null)
		{
			String sessionID = "";
			String oprid = "";
			String remoteAddr = "";
			if (psreq.getSession(false) != null)
			{
				sessionID = psreq.getSession(false).getId();
			}
			JBEntry jb = (JBEntry) (sessionProp.get("JBridge"));
			if (jb != null && jb.getSession() != null && jb.getSession().getOprId() != null)
			{
				oprid = jb.getSession().getOprId();
			}
			if (psreq.getRemoteAddr() != null)
			{
				remoteAddr = psreq.getRemoteAddr();
			}
			ret = new PIAPerfEnv(oprid, sessionID, remoteAddr);
			req.setAttribute("psperfenv", ret);
		}
		return ret;
	}

	/**
	 * psHome is filled in first because the site prefix used for the tools properties is derived
	 * from it. A database interface already stored under "instrdb" is reused. Otherwise one is
	 * built only when both web user and password are found. Without credentials the method returns
	 * null and stores nothing, so a later call tries again.
	 */
	private static PPMInstrumentorDBInterface getPPMInstrumentorDBInterface(PSHttpServletRequest psreq, Properties sessionProp)
	{

		if (sessionProp.getProperty("psHome") == null)
			PSAuthenticator.setPSHome(sessionProp, psreq);
		PPMInstrumentorDBInterface db = (PPMInstrumentorDBInterface) (PSHttpUtil.get(sessionProp, "instrdb"));
		if (db == null)
		{
			String psserver = null;
			String user = null;
			String pwd = null;
			try
			{
				psserver = PSHttpUtil.getFieldValue(sessionProp, "appServer");
				user = PSHttpUtil.getFieldValue(sessionProp, "WebUserId");
				pwd = PSHttpUtil.getFieldValue(sessionProp, "WebPassword");
			}
			catch (RuntimeException e)
			{
				// A RuntimeException reading these fields is treated as an unknown site: it is
				// traced and the credentials are cleared, so no connection is attempted.
				traceInvalidSite(sessionProp);
				psserver = null;
				pwd = null;
				user = null;
			}

			if (user != null && pwd != null)
			{

				try
				{

					// Cache key is the site prefix, an underscore and "pstools__prop", which
					// matches the per-site tools properties entry in the shared cache.
					String pstoolsPropName = new StringBuffer().append(PSHttpUtil.getPSHomePrefixNS(sessionProp.getProperty("psHome"))).append("_")
							.append("pstools__prop").toString();
					PSProperties properties = (PSProperties) PSAuthenticator.getPSCacheHashTable().get(pstoolsPropName);

					db = new PPMInstrumentorDBInterface(psserver, user, pwd, properties);
				}
				catch (Exception e)
				{
					PIAContext.getPIAContext().log(e, "PerfMon: Unable to connect to database to retrieve performance monitor information.");
				}
				// Whatever was built is stored here, including the null left when the constructor
				// threw, so the logged failure is not followed by a retry through this cached
				// entry.
				PSHttpUtil.put(sessionProp, "instrdb", db);

				try
				{
					IPSPerf perf = getPSPerfFromSessionProp(sessionProp);
					if (perf != null)
					{
						IPSPerfLogger logger = perf.getAgent().getLogger();
						logger.trace(new StringBuffer().append("Perf Instrumentation: PPMInstrumentorDBInterface created for site ").append(
								sessionProp.getProperty("psHome")).toString());
					}
				}
				catch (Exception e)
				{
				}

			}
		}

		return db;

	}

	/**
	 * Copies the session's root certificates and client certificate into a keystore that needs no
	 * session afterwards. Each raw certificate is parsed as X.509, and one that fails to parse is
	 * logged and skipped instead of ending the loop. If the factory cannot be created, the
	 * keystore is built with no root certificates. Any exception while building it makes the
	 * method return null.
	 */
	public static PSKeyStore getKeyStore(NetSession session)
	{
	    PSKeyStore keyStore = null;
	    Vector a_certs = new Vector();

	    KeyStore ks = new KeyStore(session);
	    if (ks != null) {
	        X509CertificateCollection certs = ks.getRootCertificates();
	        
	        if (certs == null) {
	        	PIAContext.getPIAContext().log("PerfMon: GetRootCertificates returned NULL");
	        }
	        else {
	        	CertificateFactory cf = null;
	        	
	        	try {
	        		cf = CertificateFactory.getInstance("X509");

	        		for (int i = 0; i < certs.getCount(); i++) {
	        			try {
							X509Certificate c = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certs.getCertificates()[i].getRaw()));
	                        a_certs.add(c);
	        			}
	        			catch (CertificateException e) {
	        				PIAContext.getPIAContext().log(e, "PerfMon: Failed to read certs");
	        			}
	        		}
	        	}
	        	catch (CertificateException e) {
	        		PIAContext.getPIAContext().log(e, "PerfMon: Failed to load certificate factory");
	        	}
	        }
	        
	        try {
	            DisconnectedKeyStoreImpl ksDisconnected = new DisconnectedKeyStoreImpl(a_certs);
	            
	            // Reconstruct client certificate - if any
	            KeyStore.ClientCert cc = ks.getClientCertificate();
	            if (cc != null) {
	                // The client certificate and its private key are registered under the "NODE"
	                // entry with the PerfMon alias, the same alias passed to the agent and the
	                // domain monitor.
	                ksDisconnected.addCertificateKey("NODE", CLIENT_CERT_ALIAS, cc.clientCert, cc.clientPK);
	            }
	            
	            keyStore = ksDisconnected;
	        }
	        catch(Exception e) {
	        	keyStore = null;
	        	PIAContext.getPIAContext().log(e, "Perfmon: Failed to initialize SSL context");
	        }
	    }
	    
	    return keyStore;
	}
	
	/**
	 * Only this entry point lets the request parameters start or stop a named trace; setupPerf
	 * only re-establishes a trace from the cookie.
	 */
	static public void setupPerfForPIA(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp)
	{
		setupPerf(psreq, resp, sessionProp, true);
	}

	static public void setupPerf(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp)
	{
		setupPerf(psreq, resp, sessionProp, false);
	}

	// set the perf correlator for this request
	static private void setupPerf(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp, boolean bCheckStartTrace)
	{

		// Correlator sources are tried in order: the PSPerfCorrelator header, then a named trace
		// (only when the agent has tracing enabled), then sampling. A correlator is still set when
		// there is no agent, because setCorrelator then falls back to the static IPSPerf call.
		if (psreq == null || sessionProp == null)
		{
			return;
		}
		IPSPerf perf = getPSPerf(psreq, sessionProp);
		PIAPerfEnv env = getPSPerfEnv(psreq, sessionProp);

		// will we need to handle named traces?
		boolean bAllowNamedTrace = setAllowNamedTraceHeader(psreq, sessionProp);

		// check if there is a correlator header in the request
		String sCorr = psreq.getHeader(PERF_CORRELATOR_HEADER);
		if (sCorr != null)
		{
			setCorrelator(perf, sCorr, 0, env != null ? env.getOPERID() : "", null);

		}
		else
		{

			boolean bCorrSet = false;

			if (bAllowNamedTrace)
			{
				// A trace started on this request returns false from startNamedTrace, so this
				// request still gets a sampling correlator; the cookie takes effect on later
				// requests.
				bCorrSet = setupNamedTrace(psreq, resp, sessionProp, bCheckStartTrace);
			}

			if (!bCorrSet)
			{

				// When there is no agent or the counter selects the request, the level is 16;
				// otherwise it is 0.
				int sample = 0x0;
				// force sampling when there is no agent or the sampling rate selects this request
				if (perf == null || shouldSample(sessionProp, perf.getSamplingRate()))
				{
					sample = 16;
				}
				setCorrelator(perf, null, sample, env != null ? env.getOPERID() : "", null);

			}
		}
		return;
	}

	// clear a perf correlator from the thread
	static public void finishPerf(PSHttpServletRequest psreq, Properties sessionProp)
	{
		// psHome must be set before the lookup, because the agent is found through the
		// site-specific session properties.
		if ((sessionProp != null) && (sessionProp.getProperty("psHome") == null))
			PSAuthenticator.setPSHome(sessionProp, psreq);
		unsetCorrelator(getPSPerf(psreq, sessionProp));
	}

	static public IPSPerf reinitializePSPerf(PSHttpServletRequest psreq, Properties sessionProp)
	{
		return reinitializePSPerf(psreq, sessionProp, 1, PIA_AGENT_TYPE);
	}

	/**
	 * Without a stored agent this performs full initialization. With one, it fetches the monitor
	 * URL and keystore again and pushes them to the domain monitor and the agent. It then rebinds
	 * the agent and the request's environment on the JBridge session. A failed fetch leaves the
	 * URL empty or the keystore null, and those values are still passed on.
	 */
	static public IPSPerf reinitializePSPerf(PSHttpServletRequest psreq, Properties sessionProp, int domainType, String agentType)
	{
		if (psreq == null || sessionProp == null)
		{
			return null;
		}
		String sURL = "";
		PSKeyStore keystore = null;

		IPSPerf perf = getPSPerf(psreq, sessionProp, domainType, agentType);
		if (perf == null)
		{
			perf = initializePSPerf(psreq, sessionProp, domainType, agentType);
		}
		else
		{
			PPMInstrumentorDBInterface db = getPPMInstrumentorDBInterface(psreq, sessionProp);
			if (db != null)
			{
				try
				{
					sURL = db.getMonitorURL();
				}
				catch (Exception e)
				{
					PIAContext
							.getPIAContext()
							.log(
									new StringBuffer()
											.append("PerfMon: Unable to retrieve performance monitor MonitorURL, Reason:")
											.append(e.getMessage()).toString());
				}

				try
				{
					keystore = db.getKeyStore();
				}
				catch (Exception e)
				{
					PIAContext.getPIAContext().log(new StringBuffer().append("PerfMon: Unable to retrieve keystore, Reason:").append(e.getMessage())
							.toString());
				}

			}
			PerfDomainMonitor.reinitialize(psreq, sessionProp, sURL, keystore);
			perf.reinitialize(sURL, keystore);
			JBEntry jb = (JBEntry) (sessionProp.get("JBridge"));
			if (jb != null && jb.getSession() != null)
			{
				jb.getSession().setPerf(perf, getPSPerfEnv(psreq, sessionProp));
			}
		}
		return perf;
	}

	/**
	 * Two static flags start at -1 (not yet read). Each is set once to 0 or 1 from the site's
	 * settings on the first call and then applies to every later call for every site. Safe mode is
	 * checked before the ENABLEPPMAGENT switch, and either one set to 1 makes the method return
	 * null.
	 */
	static private IPSPerf initializePSPerf(PSHttpServletRequest psreq, Properties sessionProp, int domainType, String agentType)
	{

		// if disabled at boot, do not enable perf 
		if (g_PerfSafeMode < 0)
		{
			// check if we should be disabled
			String smode = null;
			// A site whose settings cannot be read turns safe mode on, the same as safeMode
			// "true".
			boolean bInvalidSite = false;
			try
			{
				smode = PSHttpUtil.getFieldValue(sessionProp, "safeMode");
			}
			catch (RuntimeException e)
			{
				traceInvalidSite(sessionProp);
				bInvalidSite = true;
			}
			// if we don't know where we are, disabling at bootup is the safest

			if (bInvalidSite)
			{
				g_PerfSafeMode = 1;
			}
			else if ("true".equalsIgnoreCase(smode))
			{
				g_PerfSafeMode = 1;
			}
			else
			{
				g_PerfSafeMode = 0;
			}
			if (g_PerfSafeMode == 1)
			{
				PIAContext.getPIAContext().log("PerfMon: Disabled at bootup.");
			}
		}

		if (g_PerfSafeMode == 1)
		{
			return null;
		}

		// if this feature is disabled, do not enable perf
		if (g_PerfDisabled < 0)
		{
			String sEnable = PSHttpUtil.getFieldValue(sessionProp, "ENABLEPPMAGENT");
			// Anything other than "true", ignoring case, including a missing value, disables the
			// agent.
			if ("true".equalsIgnoreCase(sEnable))
			{
				g_PerfDisabled = 0;
			}
			else
			{
				g_PerfDisabled = 1;
			}
			if (g_PerfDisabled == 1)
			{
				PIAContext.getPIAContext().log("PerfMon: Disabled at bootup.");
			}
		}

		if (g_PerfDisabled == 1)
		{
			return null;
		}

		// Make sure we only have one per site
		String site = PSHttpUtil.getPSHomePrefixNS(sessionProp.getProperty("psHome"));
		// Locking on the interned site prefix makes concurrent first requests of one site wait for
		// each other. The second lookup inside the lock returns the agent the first request
		// created instead of building another.
		synchronized (site.intern())
		{

			IPSPerf perf = getPSPerfFromSessionProp(sessionProp, domainType, agentType);

			if (perf == null)
			{

				PPMInstrumentorDBInterface db = getPPMInstrumentorDBInterface(psreq, sessionProp);

				String sURL = "";
				SystemInfo info = null;
				PSKeyStore keystore = null;

				if (db != null)
				{
					try
					{
						sURL = db.getMonitorURL();
					}
					catch (Exception e)
					{
						PIAContext
								.getPIAContext()
								.log(
										new StringBuffer()
												.append("PerfMon: Unable to retrieve performance monitor MonitorURL, Reason:")
												.append(e.getMessage()).toString());
					}

					// only continue if we found a URL

					if (sURL.length() != 0)
					{
						try
						{
							info = db.getSystemInfo();
						}
						catch (Exception e)
						{
							PIAContext
									.getPIAContext()
									.log(
											new StringBuffer()
													.append("PerfMon: Unable to retrieve performance monitor SystemInfo, Reason:")
													.append(e.getMessage()).toString());
						}

						try
						{
							keystore = db.getKeyStore();
						}
						catch (Exception e)
						{
							PIAContext.getPIAContext().log(
									new StringBuffer().append("PerfMon: Unable to retrieve keystore, Reason:").append(e.getMessage()).toString());
						}

					}
				}

				// Returns null without caching anything when the database gives no URL or no
				// system info, so a later request tries again.
				if (sURL.length() == 0 || info == null)
				{

					// we don't have valid info yet. Do nothing.
					return null;

				}

				PSCacheHashTable psCache = PSAuthenticator.getPSCacheHashTable();
				HashMap discoveryMap = null;
				// Get discovery properties from the cache
				discoveryMap = (HashMap) (psCache.get("discoveryMap"));

				// Discovery settings give the host, HTTP port and SSL port, which are joined as
				// host:port:sslport; for example host h, port 80 and SSL port 443 give "h:80:443".
				String servername = (String) discoveryMap.get("ps.discovery.listenHost");
				String PortalPort = (String) discoveryMap.get("ps.discovery.listenPort");
				String SSLPortalPort = (String) discoveryMap.get("ps.discovery.sslListenPort");
				String serverport = new StringBuffer().append(servername).append(":").append(PortalPort).append(":").append(SSLPortalPort).toString();

				String pid = "";
				String dir = PSHttpUtil.getFieldValue(sessionProp, "configPath");

				String domainMonDir = calculateDomainMonDir(psreq, sessionProp);

				PSHttpUtil.getPSHomePrefixNS(sessionProp.getProperty("psHome"));
				String agentTracing = PSHttpUtil.getFieldValue(sessionProp, "TracePPMAgent");

				// The domain monitor and the agent receive the same URL, GUID, database name,
				// tools release, server string, keystore and alias. Agent tracing is on only when
				// TracePPMAgent is exactly "true", which here is case sensitive.
				PerfDomainMonitor.createDomainMonitor(sessionProp, sURL, info.m_sGUID, info.m_sDBName, info.m_sToolsRel, serverport, domainMonDir,
						"true".equals(agentTracing), keystore, CLIENT_CERT_ALIAS, null);

				perf = IPSPerf.init(sURL, info.m_sGUID, info.m_sDBName, info.m_sToolsRel, domainType, agentType, false, pid, serverport, "-1", dir, 0,
						new PIAPerfLogger(PIAContext.getPIAContext().getServletContext(), "true".equals(agentTracing)), null, keystore, CLIENT_CERT_ALIAS, null);

				// Stored under "psperf" plus domain type plus agent type, the same key
				// getPSPerfFromSessionProp reads.
				PSHttpUtil.put(sessionProp, new StringBuffer().append("psperf").append(domainType).append(agentType).toString(), perf);

			}

			return perf;
		}
	}

	/**
	 * The loop stops early when no parent remains. For example, configPath /a/b/c/d/e/f/g gives
	 * /a/b/c on WebSphere (four levels up) and /a elsewhere (six levels up).
	 */
	private static String calculateDomainMonDir(PSHttpServletRequest psreq, Properties sessionProp)
	{

		// Walk up from configPath to the domain directory: at most four levels on WebSphere, six
		// elsewhere.

		File sDir = new File(PSHttpUtil.getFieldValue(sessionProp, "configPath"));

		String strServerInfo = PIAContext.getPIAContext().getServletContext().getServerInfo();

		// The servlet container is detected by searching the server info string for "WEBSPHERE",
		// ignoring case.
		if (strServerInfo != null && strServerInfo.toUpperCase().indexOf("WEBSPHERE") != -1)
		{
			try
			{
				for (int i = 0; i < 4 && sDir.getParentFile() != null; i++)
				{
					sDir = sDir.getParentFile();
				}
			}
			catch (Exception e)
			{
			}
		}
		else
		{

			try
			{
				for (int i = 0; i < 6 && sDir.getParentFile() != null; i++)
				{
					sDir = sDir.getParentFile();
				}
			}
			catch (Exception e)
			{
			}
		}

		return sDir.getPath();

	}

	static private IPSPerf getPSPerfFromSessionProp(Properties sessionProp)
	{
		return getPSPerfFromSessionProp(sessionProp, 1, PIA_AGENT_TYPE);
	}

	static private IPSPerf getPSPerfFromSessionProp(Properties sessionProp, int domainType, String agentType)
	{
		return (IPSPerf) (PSHttpUtil.get(sessionProp, new StringBuffer().append("psperf").append(domainType).append(agentType).toString()));
	}

	static public IPSPerf getPSPerf(PSHttpServletRequest psreq, Properties sessionProp)
	{
		return getPSPerf(psreq, sessionProp, 1, PIA_AGENT_TYPE);
	}

	/**
	 * The request is not used; the lookup depends only on the session properties and the key built
	 * from domain type and agent type.
	 */
	static public IPSPerf getPSPerf(PSHttpServletRequest psreq, Properties sessionProp, int domainType, String agentType)
	{
		if (sessionProp == null)
		{
			return null;
		}

		IPSPerf perf = getPSPerfFromSessionProp(sessionProp, domainType, agentType);

		return perf;
	}

	/**
	 * A rate below 2 selects every request. Otherwise an existing counter stored in the session
	 * properties advances modulo the rate on each call. For example, with rate 3 the values run 1,
	 * 2, 0, so every third such call returns true. A newly created counter is stored without
	 * advancing.
	 */
	static private boolean shouldSample(Properties sessionProp, int rate)
	{
		if (rate < 2)
			return true;
		Counter c = (Counter) (PSHttpUtil.get(sessionProp, "psperfcounter"));
		if (c == null)
		{
			c = new Counter();
			PSHttpUtil.put(sessionProp, "psperfcounter", c);
		}
		else
		{
			c.value = (c.value + 1) % rate;
		}
		return c.value == 0;
	}

	// see if we should set the header allowing the client to do named traces
	static private boolean setAllowNamedTraceHeader(PSHttpServletRequest psreq, Properties sessionProp)
	{
		// No agent, or an agent with tracing disabled, gives false, and the request header is left
		// unset.
		boolean bRet = false;
		IPSPerf perf = getPSPerf(psreq, sessionProp);
		if (perf != null)
		{
			if (!perf.getTraceEnabled())
			{
				bRet = false;
			}
			else
			{
				psreq.setHeader("PerfTraceEnabled", "true");
				bRet = true;
			}
		}
		return bRet;
	}

	/*
	 *	setup for a named trace.  Looks in a command parameter
	 */
	static private boolean setupNamedTrace(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp, boolean bCheckStartTrace)
	{
		// Commands are read only when bCheckStartTrace is set and "WEBLIB_PPM" occurs after the
		// first character of the URI. Without a command, the trace is re-established from the
		// cookie. A stop command or an unknown value returns false.
		boolean bTraceStarted = false;
		String sTraceCmd = null;
		if (bCheckStartTrace)
		{
			// check if there is a start trace parameter

			String url = psreq.getRequestURI();

			if (url.indexOf("WEBLIB_PPM") > 0)
			{
				sTraceCmd = psreq.getParameter(PERF_TRACE_CMD_NAME);
				if (sTraceCmd != null)
				{
					sTraceCmd = sTraceCmd.trim();
				}
			}
		}

		if (sTraceCmd == null)
		{
			bTraceStarted = reestablishNamedTrace(psreq, resp, sessionProp);
		}
		else
		{
			// check to see if this is a start or stop command
			if (sTraceCmd.equals(PERF_TRACE_CMD_START))
			{

				// optional trace name
				String sTraceName = psreq.getParameter(PERF_TRACE_NAME);
				if (sTraceName == null)
				{
					sTraceName = "";
					PIAContext.getPIAContext().log("Perfmon: Error: unnamed Performance Trace started");
				}
				// optional trace filter level
				String sLevel = psreq.getParameter(PERF_TRACE_FILTER);
				// A missing, empty or non-numeric filter level leaves the level at 0; a parse
				// failure is only logged.
				int nLevel = 0;
				if (sLevel != null && sLevel.length() > 0)
				{
					try
					{
						nLevel = Integer.parseInt(sLevel);
					}
					catch (NumberFormatException e)
					{
						PIAContext.getPIAContext().log(
								new StringBuffer().append("PerfMon: Error parsing filter level - unexpected value: ").append(sLevel).toString());
					}
				}
				bTraceStarted = startNamedTrace(sTraceName, nLevel, psreq, resp, sessionProp);

			}
			else if (sTraceCmd.equals(PERF_TRACE_CMD_STOP))
			{
				endNamedTrace(psreq, resp, sessionProp);
			}
		}

		return bTraceStarted;
	}

	/* kick off a named trace */
	static private boolean startNamedTrace(String name, int level, PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp)
	{
		// The trace is recorded only as a cookie on the response, which is read back on later
		// requests. With an agent, a start event carrying the level and the name is also sent.
		IPSPerf perf = getPSPerf(psreq, sessionProp);
		getPSPerfEnv(psreq, sessionProp);
		new NamedTrace(name, level);

		startTraceCookie(name, level, psreq, resp, sessionProp);
		try
		{
			if (perf != null)
			{
				IPSPerfLogger logger = perf.getAgent().getLogger();
				logger.trace(new StringBuffer().append("Perf Instrumentation: Named trace started: \"").append(name).append("\" Filter Level: ").append(
						level).toString());
			}
		}
		catch (Exception e)
		{
		}

		if (perf != null)
		{
			IPSPerfEvent ev = perf.newEvent(1, 601, 4);
			IPSPerfParams params = ev.newParams();
			params.setNumeric(0, level);
			params.setString(6, name);
			ev.send(params, null);
		}
		return false;
	}

	/*  end a named trace */
	static private void endNamedTrace(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp)
	{
		// Without an agent nothing is done, so the cookie stays in place.
		IPSPerf perf = getPSPerf(psreq, sessionProp);
		if (perf == null)
		{
			return;
		}
		stopTraceCookie(psreq, resp, sessionProp);
	}

	/*
	 *	reestablish a named trace based on the state kept in a cookie
	 */
	static private boolean reestablishNamedTrace(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp)
	{
		// The level from the cookie is combined with 0x10; for example, level 3 gives a correlator
		// level of 19.
		boolean bTraceStarted = false;

		IPSPerf perf = null;
		perf = getPSPerf(psreq, sessionProp);
		// check for a named trace cookie
		NamedTrace trace = getTraceFromCookie(psreq, sessionProp);
		if (trace != null)
		{
			PIAPerfEnv env = getPSPerfEnv(psreq, sessionProp);
			setCorrelator(perf, null, trace.getFilterLevel() | 0x10, env != null ? env.getOPERID() : "", trace.getName());
			bTraceStarted = true;
			try
			{
				if (perf != null)
				{
					IPSPerfLogger logger = perf.getAgent().getLogger();
					logger.trace(new StringBuffer().append("Perf Instrumentation: Named trace reestablished: \"").append(trace.getName()).toString());
				}
			}
			catch (Exception e)
			{
			}

		}
		return bTraceStarted;
	}

	/*
	 *	start a named trace   - stores the state of the named trace using cookies.
	 */
	static private void startTraceCookie(String name, int level, PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp)
	{
		// The cookie name depends on the agent's monitor system ID, and the domain comes from
		// AuthTokenDomain, so it must be built the same way as in getPerfCookie for the two to
		// match.
		PIAPerfCookie pc = new PIAPerfCookie(getPerfCookieName(psreq, sessionProp), getPerfCookieDomain(psreq, sessionProp));
		pc.setTraceName(name);
		pc.setFilterLevel(level);
		resp.addCookie(pc.toCookie());
	}

	static private void stopTraceCookie(PSHttpServletRequest psreq, HttpServletResponse resp, Properties sessionProp)
	{
		// replace the trace cookie with one that carries no trace
		String cookieName = getPerfCookieName(psreq, sessionProp);
		String cookieDomain = getPerfCookieDomain(psreq, sessionProp);
		// A cookie with no trace name replaces the old one; getTraceFromCookie returns null for an
		// empty name, which ends the trace on the next request.
		PIAPerfCookie pc = new PIAPerfCookie(cookieName, cookieDomain);
		resp.addCookie(pc.toCookie());
		try
		{
			IPSPerf perf = getPSPerf(psreq, sessionProp);
			if (perf != null)
			{
				IPSPerfLogger logger = perf.getAgent().getLogger();
				if (logger.isTracing())
				{
					String oldTrace = "";
					// The incoming request still carries the old cookie, so its trace name can be
					// logged after the replacement has been added to the response.
					NamedTrace t = getTraceFromCookie(psreq, sessionProp);
					if (t != null)
					{
						oldTrace = t.getName();
					}

					logger.trace(new StringBuffer().append("Perf Instrumentation: Named trace ended: \"").append(oldTrace).toString());
				}
			}
		}
		catch (Exception e)
		{
		}

		return;
	}

	static private NamedTrace getTraceFromCookie(PSHttpServletRequest psreq, Properties sessionProp)
	{
		NamedTrace t = null;
		Cookie c = getPerfCookie(psreq, sessionProp);
		if (c == null)
		{
			return null;
		}

		PIAPerfCookie pc = new PIAPerfCookie(getPerfCookieName(psreq, sessionProp), getPerfCookieDomain(psreq, sessionProp));
		pc.fromCookie(c);
		String name = pc.getTraceName();
		// A cookie whose trace name is null or empty yields no trace.
		if (name != null && name.length() > 0)
		{
			t = new NamedTrace(name, pc.getFilterLevel());
		}
		return t;
	}

	static private Cookie getPerfCookie(PSHttpServletRequest psreq, Properties sessionProp)
	{
		Cookie c = null;
		String cookieName = getPerfCookieName(psreq, sessionProp);

		Cookie[] cookies = psreq.getCookies();
		if (cookies != null)
		{
			for (int i = 0; i < cookies.length; i++)
			{
				// The first cookie with a matching name wins; any later duplicates are ignored.
				if (cookies[i].getName().equals(cookieName))
				{
					c = cookies[i];
					break;
				}
			}
		}
		return c;
	}

	/* the name of the perf cookie */
	static private String getPerfCookieName(PSHttpServletRequest psreq, Properties sessionProp)
	{
		// The name is PERF_NAMED_TRACE followed by the monitor system ID; for example, ID "ABC"
		// gives "PSPerfNamedTraceABC". Without an agent only the prefix is used.
		String sID = "";
		IPSPerf perf = getPSPerf(psreq, sessionProp);
		if (perf != null)
		{
			sID = perf.getAgent().getMonitorSystemID();
		}
		return new StringBuffer().append(PERF_NAMED_TRACE).append(sID).toString();
	}

	private static String getPerfCookieDomain(PSHttpServletRequest psreq, Properties sessionProp)
	{
		String sRet = null;
		try
		{
			// Null when the field cannot be read; the failure is traced as an invalid site.
			sRet = PSHttpUtil.getFieldValue(sessionProp, "AuthTokenDomain");
		}
		catch (RuntimeException e)
		{
			traceInvalidSite(sessionProp);
		}
		return sRet;
	}

	static private void unsetCorrelator(IPSPerf perf)
	{
		if (perf != null)
		{
			perf.unsetCorrelator();
		}
		else
		{
			// With no agent, the static call is given a new servlet-context logger so that the
			// thread's correlator can still be cleared.
			IPSPerf.unsetCorrelator(new PIAPerfLogger(PIAContext.getPIAContext().getServletContext()));
		}
	}

	static private void setCorrelator(IPSPerf perf, String sCorr, int nLevel, String operid, String traceName)
	{
		if (perf != null)
		{
			perf.setCorrelator(sCorr, nLevel, operid, traceName);
		}
		else
		{
			// Same fallback as in unsetCorrelator, so requests are still correlated before any
			// agent exists.
			IPSPerf.setCorrelator(sCorr, nLevel, operid, traceName, new PIAPerfLogger(PIAContext.getPIAContext().getServletContext()), "");
		}
	}

	private static void traceInvalidSite(Properties sessionProp)
	{
		try
		{
			// When no default agent is stored, this chained call throws and the catch ends it
			// without logging.
			IPSPerfLogger logger = getPSPerfFromSessionProp(sessionProp).getAgent().getLogger();
			logger.trace(new StringBuffer().append("Invalid site name accessed").append(sessionProp.getProperty("psHome")).toString());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Name and filter level of a named trace, as read from the trace cookie.
	 */
	static private class NamedTrace implements Serializable
	{

		private String m_sName = null;
		private int m_nLevel = 0;

		public NamedTrace(String name, int nLevel)
		{
			m_nLevel = nLevel;
			m_sName = name;
		}

		public String getName()
		{
			return m_sName;
		}

		public int getFilterLevel()
		{
			return m_nLevel;
		}

	}

}
