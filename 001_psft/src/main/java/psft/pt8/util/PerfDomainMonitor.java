package psft.pt8.util;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import javax.servlet.ServletConfig;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.auth.PSCacheHashTable;
import psft.pt8.pshttp.PSKeyStore;

/**
 * PerfDomainMonitor represents workload registered data for a monitored domain.
 */
public class PerfDomainMonitor implements
		psft.pt8.auth.PSCacheHashTable.SiteListener,
		Serializable {
							
    /**
     * The hit-counter maps are copy-on-write. New names are added to a clone that then replaces
     * the field, so readers can iterate a snapshot without the lock.
     */
    private HashMap m_siteNumbers;
    private HashMap m_servletNumbers;

	/**
	 * Transient, so the perf handle is not kept when the monitor is serialized.
	 */
	private transient IPSPerf m_perf;
	private IPSPerfLogger m_logger;
	
	// global domain data collector shared by all monitors
	private static final GlobalDataCollector m_collector = new GlobalDataCollector();
	private static final Netstat m_netstat = new Netstat();
	
	private String m_cacheTableName;
	private HashMap m_sites;
	private volatile boolean m_bShutdown;
	
	/**
	 * Returns the already existing PerfDomainMonitor instance for the
	 * monitor name if available, otherwise creates a new one.
	 * The monitor is stored in the session properties.
	 * @param sessionProp is the HTTPSession properties (user)
	 * @param sURL is the PPM server URL
	 * @param sGUID is the Monitor name
	 * @param sDBName is the database name
	 * @param sToolsRel  major tools version
	 * @param serverport is the PPM monitor port
	 * @param dir is the directory for the monitor
	 * @param bTracing enables logger tracing
	 * @param keystore is the keystore handle
	 * @param nodeAlias is the node alias
	 * @param nodePass is the node password
	 */
	public synchronized static PerfDomainMonitor createDomainMonitor(
					Properties sessionProp,
					String sURL, 
					String sGUID, 
					String sDBName,
					String sToolsRel, 
					String serverport,
					String dir,
					boolean bTracing,
					PSKeyStore keystore,
					String nodeAlias, 
					String nodePass) {
						
	PerfDomainMonitor ret = null;		
	PSCacheHashTable table = PSAuthenticator.getPSCacheHashTable();
	if (table == null)
		return ret;
	
	// There is one monitor per GUID, kept in the shared cache table. The class-level lock stops
	// two callers from both creating one.
	ret = (PerfDomainMonitor)table.get("domainmon_" + sGUID);
	
	if (ret == null)
	{
		String pid = "";

		PIAPerfLogger logger = 
			new PIAPerfLogger(
				PIAContext.getPIAContext().getServletContext(),
				bTracing);
		ret = new PerfDomainMonitor(
					IPSPerf.init(
						sURL,
						sGUID,
						sDBName,
						sToolsRel,
						1,
						"WEBRESOURCE",
						true, // session based connections
						pid,  
						serverport,
						"-1", // ignore secondary port
						dir,   
						0,
						logger,
						null,
						keystore,
						nodeAlias,
						nodePass), 
					logger);
		
		ret.m_cacheTableName = "domainmon_" + sGUID;
		table.put(ret.m_cacheTableName, ret);
		// Registers for site removal, which is what shuts the monitor down.
		table.setSiteListener(ret);

		m_collector.addMonitor();
	}
	
	// This runs on every call, including reuse, so each session gets the monitor and its site is
	// recorded.
	PSHttpUtil.put(sessionProp, "psdomainmon", ret);
	
	String siteName = PSHttpUtil.getPSHomePrefixNS(sessionProp.getProperty("psHome"));
	synchronized(ret.m_sites)
	{
		ret.m_sites.put(siteName, siteName);
	}
	
	return ret;
	}
	
	/**
	 * Returns the already existing 
	 * PerfDomainMonitor instance for the site
	 */
	public synchronized static PerfDomainMonitor getDomainPerf(String siteName)
{
	return (PerfDomainMonitor)PSHttpUtil.get(siteName, "psdomainmon");
}

	/**
	 * Method to reinitialize the PerfDomainMonitor with a new server URL
	 * @param psreq is the PSHttpServletRequest containing the session (user)
	 * @param sessionProp is the HTTPSession properties (user)
	 * @param sURL is the PPM server URL
	 * @param keystore is the keystore handle for server URL connections
	 */
	public synchronized static void reinitialize(
		PSHttpServletRequest psreq,
		Properties sessionProp,
		String sURL, 
		PSKeyStore keystore)
	{
		if (psreq == null || sessionProp == null)
			return;
			
		PerfDomainMonitor dperf = (PerfDomainMonitor)PSHttpUtil.get(sessionProp, "psdomainmon");
		if (dperf != null)
			dperf.m_perf.reinitialize(sURL, keystore);
	}

	private PerfDomainMonitor(IPSPerf a_perf, IPSPerfLogger a_logger)
	{
		m_siteNumbers = new HashMap();
		m_servletNumbers = new HashMap();
		m_sites = new HashMap();
		m_bShutdown = false;
			
		m_perf = a_perf;
		m_logger = a_logger;
	
		// Each monitor runs its own daemon thread, which does not keep the JVM alive.
		Thread x = new Thread(new DomainMonitorHelper(), "PSDomain Monitor");
		x.setDaemon(true);
		x.start();
	}
		
	/**
	 * Updates site data with a single hit for the servlet invoked.
	 * @param servletName is the name of the servlet in which total execution time is measured
	 * @param siteName is name of psft site
	 * @param duration_ms is the total time this hit took in milliseconds
	 */
	public void updateHitCount(String servletName, String siteName, long duration_ms)
	{
		if (servletName == null || servletName.length() == 0)
			servletName = "/*";

		// Action 0 counts a servlet hit and 1 a site hit. Action 2, from threadBusy, only marks a
		// thread as active.
		updateThisCounter(0, servletName, duration_ms);
		updateThisCounter(1, siteName, duration_ms);
	}

	private void updateThisCounter(
						int action, 
						String name,
						long duration_ms)
	{
		if (name == null)
			return;
	
	HashMap table;
		
	synchronized(this)
	{
		table = ((action == 0) ? m_servletNumbers : m_siteNumbers);
	}
		
	HitCouter sc = (HitCouter)table.get(name);
	if (sc == null)
	{
		synchronized(this)
		{
			// Checked again under the lock because another thread may have added the name since
			// the unlocked lookup.
			table = ((action == 0) ? m_servletNumbers : m_siteNumbers);
			sc = (HitCouter)table.get(name);
			if (sc == null)
			{
				sc = new HitCouter();
				// The clone is swapped in rather than written in place, so a sampler iterating the
				// old map never sees it change.
				HashMap newMap = (HashMap)table.clone();
				newMap.put(name, sc);
				
				if (action == 0)
					m_servletNumbers = newMap;
				else
					m_siteNumbers = newMap;
			}
		}
	}
	
	// The per-counter lock keeps hits and duration consistent with the reads in the sampler.
	synchronized(sc)
	{
		// A finished hit undoes the increment made by threadBusy. threadFree does not touch site
		// counters, so the site gauge is balanced here.
		if (action < 2)
		{
			++sc.m_hit;
			sc.m_duration_ms += duration_ms;
			// decrement active threads
			sc.m_active_objects -= 1;
		}
		else
			sc.m_active_objects += 1;
	}
	}
	
	/**	
	 * Update domain monitor user session count. <br>
	 * This method is called when a session is created.
	 */
	public static void sessionCreated()
	{
		m_collector.sessionCreated();
	}
		
	/**
	 * Update domain monitor user session count. <br>
	 * This method is called when a session is destroyed for whatever reason.
	 */	
	public static void sessionDestroyed()
	{
		m_collector.sessionDestroyed();
	}
	
	/**
	 * Updates cumulated jolt byte count
	 * @param count is the jolt byte count
	 */
	public static void updateJoltByteCount(int count)
	{
		m_collector.updateJoltByteCount(count);
	}
	
	/**
	 * Updates cumulated html byte count
	 * @param count is the htm byte count
	 */
	public static void updateHTMLByteCount(int count)
	{
		m_collector.updateHTMLByteCount(count);
	}
	
	/**
	 * Increments the number of threads busy in the servlet container <br>
	 * and updates the thread busy count of the hit counter of the site
	 * @param siteName is name of psft site
	 */
	public int threadBusy(String siteName)
	{
		//	thread busy for this site
		updateThisCounter(2, siteName, 0);
		return m_collector.threadBusy();
	}
	
	/**
	 * Decrements the number of threads busy in the servlet container
	 * @param siteName is name of psft site - not used
	 */
	public int threadFree(String siteName)
	{
		// only the global count is decremented, not the site counter
		return m_collector.threadFree();
	}

	/**
	 * Returns the number of threads busy in the the servlet container
	 * @return the number of threads busy
	 */
	public int getThreadBusy()
	{
		return m_collector.getThreadBusy();
	}
	
	private void collectMinuteSamples()
	{
	m_logger.trace("Running collectMinuteSamples() ...");
	sampleThisCounter(0); // servlet sample
	sampleThisCounter(1); // site sample
	updatePerSecondCounters();
}
	
private void sampleThisCounter(int action)
{
	HashMap table;
		
	synchronized(this)
	{
		table = ((action == 0) ? m_servletNumbers : m_siteNumbers);
	}

	HitCouter sc=null;
	Iterator itor = table.entrySet().iterator();
	Map.Entry entry;
	// the loop ends when next() throws at the end of the entries
	try {
	while((entry = (Map.Entry)itor.next()) != null)
	{
		sc = (HitCouter)entry.getValue();
		int hit;
		long duration_ms;
		synchronized(sc)
		{	
			hit = sc.m_hit;
			duration_ms = sc.m_duration_ms;
		}
		
		// Values per minute are deltas against the last sample. A total of 130 hits with 100 at
		// the last sample gives 30.
		sc.m_hit_last_sampletime = hit - sc.m_hit_last;
		sc.m_hit_last = hit;
		sc.m_duration_ms_last_sampletime = duration_ms - sc.m_duration_ms_last;
		sc.m_duration_ms_last = duration_ms;
}
	} catch(Exception e) {}
}

private void updatePerSecondCounters()
{	
	// jolt and html bytes per second over the last minute
	synchronized(m_netstat)
	{
		// The byte totals are reset every minute. For example, 120000 jolt bytes gives 2000 per
		// second.
		m_netstat.m_joltBytesPerSec = (int)m_collector.resetJoltByteCount()/60;
		m_netstat.m_HTMLBytesPerSec = (int)m_collector.resetHTMLByteCount()/60;
	}
}

private void doWork() throws IOException
{		
	m_logger.trace("Running doWork() ...");
long startTime = System.currentTimeMillis();

	IPSPerfEvent ev = m_perf.newEvent(
								1, 
								150, /* domain level status */
								4);
	IPSPerfParams p = ev.newParams();
long mval=Runtime.getRuntime().maxMemory();
	// Free memory percentage is max minus used, where used is total minus free. With max 1000,
	// total 400 and free 100, used is 300 and the result is 70%.
	p.setGauge(
		0, // free memory percentage	
		( (double)(mval - 
			(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()))
			/(double)(mval) ) * 100.0);
	p.setGauge(1, mval);
	p.setGauge(2, m_collector.getSessionCount());
	p.setGauge(3, Thread.activeCount());
	p.setGauge(4, getThreadBusy());
	p.setNumeric(5, m_collector.getMonitorCount());

	ev.send(startTime, p, null);
	
	ev = m_perf.newEvent(
								1, 
								151, /* netstat stuff */
								4);
	p = ev.newParams();
	synchronized(m_netstat)
	{
		m_netstat.refresh(m_logger);
		p.setGauge(0, m_netstat.getNumTimeWait());
		p.setGauge(1, m_netstat.getNumCloseWait());
		p.setGauge(2, m_netstat.getNumEstablished());
		p.setGauge(3, m_netstat.getJoltBytesPerSec());
		p.setGauge(4, m_netstat.getHTMLBytesPerSec());
	}
	ev.send(startTime, p, null);
	
	HashMap table;
		
	synchronized(this)
	{
		table = m_siteNumbers;
	}
	
	HitCouter sc=null;

	Iterator itor = table.entrySet().iterator();
	Map.Entry entry;
	try {
	// The loop ends when next() throws at the end. A failed send is logged and the remaining
	// sites are still sent.
	while((entry = (Map.Entry)itor.next()) != null)
	{
		sc = (HitCouter)entry.getValue();
			
		ev = m_perf.newEvent(
								1, 
								152, /* relation: application */
								4);
		p = ev.newParams();

		synchronized(sc)
		{
			p.setCounter(0, sc.m_hit_last);
			p.setGauge(1, sc.m_hit_last_sampletime);
			// Average milliseconds per hit over the last minute: 4500 ms over 30 hits gives 150.
			// No hits gives 0 instead of dividing by zero.
			p.setGauge(
					2, 
					(sc.m_hit_last_sampletime == 0) 
						? 0 
						: sc.m_duration_ms_last_sampletime/sc.m_hit_last_sampletime);
			p.setCounter(3, sc.m_duration_ms_last);
			p.setGauge(4, sc.m_active_objects);
			p.setString(6, (String)entry.getKey());
		}

		try {
			ev.send(startTime, p, null);
		} catch(Exception e) {
			m_logger.log("Error sending site event", e);
		}
}
	} catch(NoSuchElementException e) {
	} catch(Exception e) {
		m_logger.log("Error sending site events", e);
	}
	
	synchronized(this)
	{
		table = m_servletNumbers;
	}

	itor = table.entrySet().iterator();
	try {
	while((entry = (Map.Entry)itor.next()) != null)
	{
		sc = (HitCouter)entry.getValue();
			
		ev = m_perf.newEvent(
								1, 
								153, /* relation: servlet */
								4);
		p = ev.newParams();

		// Servlet events carry no active-thread gauge.
		synchronized(sc)
		{
			p.setCounter(0, sc.m_hit_last);
			p.setGauge(1, sc.m_hit_last_sampletime);
			p.setGauge(
					2, 
					(sc.m_hit_last_sampletime == 0) 
						? 0 
						: sc.m_duration_ms_last_sampletime/sc.m_hit_last_sampletime);
			p.setCounter(3, sc.m_duration_ms_last);
			p.setString(6, (String)entry.getKey());
		}
		try {
			ev.send(startTime, p, null);
		} catch(Exception e) {
			m_logger.log("Error sending servlet event", e);
		}
}
	} catch(NoSuchElementException e) {
	} catch(Exception e) {
		m_logger.log("Error sending servlet events", e);
	}
}

private class DomainMonitorHelper implements Runnable
{
	public void run() {
	m_logger.trace("Running domain monitor ...");
	int sampleInterval=-1;
	long nextMinuteSampleTime=-1;
	long nextEventPublishTime=-1;
	// sleep time never less than 1 second
	while(!m_bShutdown)
	{
		try {
		int sleepTime=10000;
		// A non-positive interval means monitoring is off. It is re-read every 10 seconds, and the
		// due times are reset so both tasks run as soon as it is enabled.
		if (sampleInterval <= 0)
		{
			nextMinuteSampleTime=-1;
			nextEventPublishTime=-1;
			sampleInterval = m_perf.getSampleInterval();
		}
		
		if (sampleInterval > 0)
		{
			long currentTime = System.currentTimeMillis();
			if (nextMinuteSampleTime <= currentTime)
			{
				// collect one minute sample
				collectMinuteSamples();
				// The next sample is timed from now, not from the previous due time.
				nextMinuteSampleTime = currentTime + 60000;
			}
			
			if (nextEventPublishTime <= currentTime)
			{
				// publish events
				doWork();
				
				// The interval is re-read after each publish so that changes take effect.
				sampleInterval = m_perf.getSampleInterval();
				nextEventPublishTime = currentTime + sampleInterval;
			}
			
			// Sleeps until whichever task is due first, but at least one second. If a sample is
			// due in 20 s and a publish in 300 s, it sleeps 20000 ms.
			if (nextMinuteSampleTime < nextEventPublishTime)
				sleepTime = (int)(nextMinuteSampleTime - currentTime);
			else
				sleepTime = (int)(nextEventPublishTime - currentTime);
			
			if (sleepTime < 1000)
				sleepTime = 1000;
		}
		
		// An interrupted sleep is ignored, and the shutdown flag is only checked at the top of the
		// loop.
		try { Thread.sleep(sleepTime); } catch (Exception x) {}
		} catch (Exception x) {
		// Errors are logged and the loop keeps running.
		m_logger.log("Error in monitor run method", x);
	}
	}
	m_logger.trace("Domain monitor stopped.");
}
	}
	
	public static void main(String[] args)
	{
		// With the argument "netstat", it refreshes once and prints the connection counts.
		if (args.length > 0 && "netstat".equals(args[0]))
		{
			Netstat n = new Netstat();
			if (!n.refresh(null))
				System.err.println(n.getLastError());
	else
	{
				System.out.println("CLOSE_WAIT: " + n.getNumCloseWait());
				System.out.println("TIME_WAIT: " + n.getNumTimeWait());
				System.out.println("ESTABLISHED: " + n.getNumEstablished());
			}
		}
	}
	
	public void siteConfigured(String siteName, ServletConfig config, psft.pt8.auth.PSCacheHashTable psCache)
	{}

	public void siteRemoved(String siteName, ServletConfig config, psft.pt8.auth.PSCacheHashTable psCache)
	{
	m_logger.trace("Domain monitor site removed: " + siteName);
	boolean bLastSite;
	synchronized(m_sites)
	{
		m_sites.remove(siteName);
		bLastSite = m_sites.isEmpty();
	}
	// Only psHome is set. This is the same property createDomainMonitor reads to get the site
	// name.
	Properties sessionProp = new Properties();
	sessionProp.put("psHome", siteName);
	PSHttpUtil.remove(sessionProp, "psdomainmon");
	// remove ourselves when the last site has been removed
	if (bLastSite)
	{
		// Unregistering and removing the cache entry means the next createDomainMonitor for this
		// GUID builds a new monitor.
		psCache.clearSiteListener(this);
		psCache.remove(m_cacheTableName);

		m_logger.trace("Domain monitor shutting down after last site removed");
		// set shutdown flag so that the worker thread terminates after its next sleep
		m_bShutdown=true;
}
	}
}
