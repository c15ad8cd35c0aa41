/*
 * Writes cache log lines to the PIA context and keeps per-namespace hit, miss and put counters.
 * The static level field filters each message before it reaches log, which builds one prefixed
 * line per call. Metric counting is switched on separately by the collectCacheMetrics property and
 * is synchronized on the class.
 */
package psft.pt8.cache;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import psft.pt8.cache.id.CacheId;
import psft.pt8.util.PIAContext;

// Logging depends on the level field:
// at LEVEL_INFO all cache operations and statistics are logged,
// warnings are logged at LEVEL_WARNING or below,
// errors and exceptions are always logged.

abstract public class CacheLogger implements CacheConstants
{
	static PIAContext context = PIAContext.getPIAContext();
	static final String MSGSTART="[psft.pt8.cache]";
	
	// crud logging
	public static final String GET = "[GET]";
	public static final String DELETE = "[DELETE]";
	public static final String STORE = "[STORE]";
	public static final String OVERWRITE = "[OVERWRITE]";

	// log levels

	public static final int LEVEL_INFO=1;
	public static final int LEVEL_WARNING=2;
	public static final int LEVEL_EXCEPTION=3;

	public static final String INFO ="[INFO]";
	public static final String WARNING ="[WARNING]";
	public static final String EXCEPTION="[EXCEPTION]";
	public static final String ERROR="[ERROR]";

	public static final String STAT="[STAT]";

	static final String KEY = "[KEY=";

	/**
	 * Starts at LEVEL_EXCEPTION, so by default only errors and exceptions are written until this
	 * public field is lowered.
	 */
	public static int level = LEVEL_EXCEPTION;
	static final DateFormat format;
	static
	{
		DateFormat dateFormat = DateFormat.getDateInstance();
		// One shared date-time formatter serves every log line and each metric's start date.
		format = DateFormat.getDateTimeInstance();
	}

	// ** LOGGING METHODS ****

	public CacheLogger() { }

	public static void logAccess(Class c, CacheId key, String msg)
	{
		if (level != LEVEL_INFO ) return;
		log(c,key,GET,INFO,msg);
	}

	public static void log(Class c,Object key,String oprType,String level,String msg)
	{
		String keyText="";
		if (key !=null)
			keyText = key.toString();

		// Produces a line like [psft.pt8.cache][INFO][date][<class name>][GET][KEY=k1]msg; a null
		// key leaves the key text empty.
		StringBuffer buf = new StringBuffer(MSGSTART)
				.append(level).append("[")
				.append(format.format(new Date())).append("]")
				.append("[").append(c.getName()).append("]")
				.append(oprType)
				.append(KEY).append(keyText).append("]")
				.append(msg);
		context.log(buf.toString());
	}


	public static void logDeletion(Class c,CacheId key, String msg)
	{
		if (level != LEVEL_INFO ) return;
		log(c,key,DELETE,INFO,msg);
	}

	public static void logStore(Class c,CacheId key, String msg)
	{
		if (level != LEVEL_INFO ) return;
		log(c,key,STORE,INFO,msg);
	}

	public static void logOverWrite(Class c,CacheId key, String msg)
	{
		if (level != LEVEL_INFO ) return;
		log(c,key,OVERWRITE,INFO,msg);
	}

	public static void logError(Class c, CacheId key, String msg, String oprType)
	{
		log(c,key,oprType,ERROR,msg);
	}

	public static void logException(Class c, CacheId key, String msg, String oprType, Exception e)
	{
		log(c,key,oprType,EXCEPTION,msg);
		// Writes the formatted message line first, then hands the exception itself to the context
		// for its own output.
		context.log(e,msg);
	}

	public static void logWarning(Class c, CacheId key, String msg, String oprType)
	{
		// Level 1 or 2 passes; the default level 3 suppresses warnings.
		if ( level > LEVEL_WARNING) return;
		log(c,key,oprType,WARNING,msg);
	}

	public static void logStatistic(Class c, CacheId key, String msg, String oprType)
	{
		if (level != LEVEL_INFO ) return;

		log(c,key,oprType,STAT,msg);
	}


	public static void logTimeStatistic(Class c, CacheId key,long start, long end,String oprType)
	{
		// The message holds end minus start in whatever unit the caller's timestamps use, and is
		// written only at LEVEL_INFO through logStatistic.
		logStatistic(c,key,new StringBuffer().append("Time Taken=").append((end-start)).toString(),oprType);
	}

	/////////////////////////////////////////////////////////////
	// Metrics
	/////////////////////////////////////////////////////////////

	/**
	 * Metric structs
	 */
	static HashMap metrics;
	static class Metric
	{
		volatile long hits=0;
		volatile long misses=0;
		volatile long puts=0;
		/**
		 * Records when counting for this namespace began, shown as "Since" in the HTML report.
		 */
		String date = CacheLogger.format.format(new Date());

	}

	/**
	 * Returns the id'd metric namespace. If create is set to true,
	 * it will be created if not found yet.
	 * Creation might be in vain if metrics are not enabled.
	 */
	protected static final synchronized Metric getCacheMetric(String context, boolean create){
		// make sure metrics are enabled first
		if (CacheUtil.props == null || ! "true".equals(CacheUtil.props.getProperty("collectCacheMetrics"))) {
			// Returns null, so callers skip counting, unless CacheUtil.props exists and its
			// collectCacheMetrics property is exactly "true".
			return null;
		}
		// metric must be id'd by string
		if (context == null || "".equals(context)) return null;

		if (metrics==null){
			// With create false, a missing map or namespace yields null instead of a new entry.
			if (! create) return null;
			metrics = new HashMap(2); // should only be a few of these
		}
		Metric m = (Metric)metrics.get(context);
		if (m == null){
			if (! create) return null;
			m = new Metric();
			metrics.put(context,m);
		}
		return m;
	}


	public static synchronized void logCacheHit(String context){
		Metric m = getCacheMetric(context,true);
		// Null means metrics are off or the context string is null or empty, so nothing is
		// counted.
		if (m == null) return;
		m.hits++;
	}

	public static synchronized void logCacheMiss(String context){
		Metric m = getCacheMetric(context,true);
		if (m == null) return;
		m.misses++;
	}

	public static synchronized void logCachePut(String context){
		Metric m = getCacheMetric(context,true);
		if (m == null) return;
		m.puts++;
	}

	/**
	 * Returns the live shared map, or null if no metric has been created yet.
	 */
	public static HashMap getCacheMetrics(){
		return metrics;
	}

	public static synchronized void clearCacheMetrics(){
		// Empties the map but keeps it, so later counting recreates each namespace with a fresh
		// start date.
		if (metrics != null) metrics.clear();
	}
	
	public static StringBuffer describeMetricsAsHTML(){
		StringBuffer buf = new StringBuffer("<HTML><BODY>\n<H1>Cache Metrics</H1><br>\n");
		buf.append("<small>Note: if cache misses are not available, please consider puts as misses.</small><br>\n");
		try{
			if (metrics==null){
				// no metrics collected yet
				buf.append("<h2>No Cache Metrics Available</h2>");
			}
			if (metrics != null){
				Set keys = metrics.keySet();
				Iterator it = keys.iterator();
				while (it.hasNext()){
					String key = (String)it.next();
					buf.append("<br><p><h2>NameSpace=").append(key).append("</h2><br>");
					Metric m = (Metric)metrics.get(key);
					if (m != null){
						buf.append("<h3>Since.... ").append(m.date).append("</h3><br>\n");
						buf.append("<li>hits=").append(m.hits).append("</li>");
						buf.append("<li>misses=").append(m.misses).append("</li>");
						buf.append("<li>puts=").append(m.puts).append("</li>");
						long den = m.misses;
						// When no misses were counted, puts serve as the denominator: 30 hits, 0
						// misses and 10 puts give 30/10 = 3.0; if both are zero, the ratio stays
						// 0.
						if (m.misses == 0) den = m.puts;
						float ratio =0;
						if (den != 0) ratio = (float) m.hits/den;
						buf.append("<li>hit/miss ratio= ").append(m.hits).append("/").append(den).append(" = ").append((new Float(ratio)).toString()).append("</li>");
					}
					buf.append("</p>\n");
				}
			}
		}catch(Exception e){
			// just ignore exception and send an errored message
			buf.append(e.getMessage());
		}
		// Closing tags are appended even after an exception, whose message follows whatever was
		// written before it.
		buf.append("</body></HTML>\n");
		return buf;
	}
}
