/*
 * Caches per-site web profile configuration, read from a directory tree in which each subdirectory
 * is a site. Entries live in a wrapped Hashtable. init finds the config directory, and
 * loadAllProps then loads each new site's configuration.properties, language text and error files,
 * and other files. Every key put while a site loads is recorded through the collector, so when a
 * site's directory disappears the listeners are told and all of its keys are removed.
 * finishCleanly later normalizes the domain settings, installs the cookie-rule and browser XML,
 * writes masked XML stream files to a webprof subdirectory, and notifies listeners of the
 * configured site.
 */
package psft.pt8.auth;

import java.beans.ExceptionListener;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import psft.pt8.jb.HtmlUtil;
import psft.pt8.pshttp.PSCipher;
import psft.pt8.util.PSProperties;

/**
 * Every overridden map method below forwards to wrapped, so the inherited table stays empty and
 * all cached entries live in the table given to the constructor.
 */
public class PSCacheHashTable extends Hashtable implements WebProfileConstants
{
	final static boolean DEBUG = false;

	final static String fs = File.separator;

	// maps app servers to the site names they belong to
	public static AppServerToSiteNameMap appServerToSiteNameMap = new AppServerToSiteNameMap();

	/**
	 * Set by init from the configDir init parameter or, failing that, from the path of the
	 * /WEB-INF/psftdocs/ resource; also stored in the cache under ps.configDir.
	 */
	private String configDir = "";
	private String mainConfigFileName = "";
	/**
	 * Kept from init and handed to every SiteListener callback.
	 */
	ServletConfig servletConfig = null;
	/**
	 * The config helpers log their validation messages through this context, and it stays null
	 * until init runs.
	 */
	ServletContext sctx = null;

	public interface SiteListener
	{
		// gets called within syncronized block, don't make configuration calls to cache during this method!
		void siteRemoved(String siteName, ServletConfig config, PSCacheHashTable cache);

		// will not necessarily be called in a synchronized block, will be configured well to some level
		void siteConfigured(String siteName, ServletConfig config, PSCacheHashTable cache);
	}

	/**
	 * A listener already present, judged by equals, is not added again, so it won't receive
	 * duplicate callbacks.
	 */
	public void setSiteListener(SiteListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void clearSiteListener(SiteListener listener)
	{
		// While loadAllProps iterates listeners for siteRemoved, removing from the ArrayList would
		// make that iterator fail. The removal is therefore queued and applied in loadAllProps's
		// finally block.
		if (!notifyingListeners)
		{
			listeners.remove(listener);
		}
		else
		{
			waitingListeners.add(listener);
		}
	}

	/**
	 * Registered SiteListeners, notified in registration order.
	 */
	List listeners = new ArrayList();

	/**
	 * True only while siteRemoved callbacks run; clearSiteListener reads it.
	 */
	boolean notifyingListeners = false;

	/**
	 * Listeners whose removal was asked for during notification; the list is drained and replaced
	 * once notification ends.
	 */
	List waitingListeners = new ArrayList();

	Object webDiscoveryLock = "WebProfileDiscovery synchronizer";

	/*
	  This function is called by the servlet's initialization
	  procedure. It treats each directory under the config directory
	  as a site and stores the settings found in its prop files into
	  the cache hash table.
	*/
	public synchronized void init(ServletConfig servletConfig)
	{
		// Config and context are stored first because the helper methods log through sctx and
		// listeners receive servletConfig.
		this.servletConfig = servletConfig;
		sctx = servletConfig.getServletContext();

		String tuxPooling = servletConfig.getInitParameter("joltPooling");
		if (tuxPooling != null)
		{
			this.put("joltPooling", tuxPooling);
		}

		String str = sctx.getServerInfo();
		if (str != null)
		{
			this.put("serverInfo", str);
		}
		else
		{
			// serverInfo is always present, as an empty string when the container returns null.
			this.put("serverInfo", "");
		}

		File outFile = null;

		configDir = servletConfig.getInitParameter("configDir");
		// An explicit configDir parameter wins only if the path exists. A missing path, or a
		// SecurityException from the existence check, falls back to the web app resource below.
		if (configDir != null && configDir.length() > 0)
		{
			outFile = new File(configDir);
			try
			{
				if (!outFile.exists())
				{
					System.out.println("PSCacheHashTable: warning, configDir doesn't exist: " + configDir);
					outFile = null;
				}
			}
			catch (SecurityException x)
			{
				System.out.println("PSCacheHashTable: skipping security exception on: " + configDir);
				outFile = null;
			}
		}

		if (outFile == null)
		{
			try
			{
				// getResource returns null when the resource is absent; the NullPointerException
				// that follows is caught below and treated like a missing directory.
				URL tempURL = sctx.getResource("/WEB-INF/psftdocs/");
				configDir = tempURL.getPath();
				outFile = new File(configDir);
				if (!outFile.exists())
				{
					System.out.println("PSCacheHashTable: error, configDir doesn't exist: " + configDir);
					outFile = null;
				}
			}
			catch (Exception x)
			{
				outFile = null;
				x.printStackTrace();
			}
		}

		if (outFile == null)
		{
			// Drops any ps.configDir left from an earlier init, so the cache never names a
			// directory that failed, then aborts servlet initialization.
			remove("ps.configDir");
			throw new RuntimeException(
					"Directory does not exist for "
					+ servletConfig.getServletName()
					+ " configDir servlet parameter:"
					+ configDir
			);
		}
		else
		{
			this.put("ps.configDir", configDir);
			// Every directory entry is passed; loadAllProps skips plain files.
			File[] appSitesArr = outFile.listFiles();
			loadAllProps(appSitesArr, servletConfig, configDir);
		}
	}

	/**
	 * A site that already has a config_prop entry is left untouched, so calling this again only
	 * picks up new sites and drops sites whose directories are gone.
	 */
	public void loadAllProps(File[] appSitesArr, ServletConfig servletConfig, String configDir)
	{
		Properties config = null;
		HtmlUtil htmlUtil = new HtmlUtil();
		Map existingDirs = new HashMap(appSitesArr.length);

		for (int i = 0; i < appSitesArr.length; i++)
		{
			File appSiteDir = appSitesArr[i];
			String appSiteName = appSiteDir.getName();
			if (appSiteDir.isDirectory() && appSiteName != null)
			{
				// keys put from here on are collected for the site 'appSiteName'
				try
				{
					// While the collector is set, every put appends its key to this site's list in
					// ps.discovery.siteList. The finally resets it to null so later unrelated puts
					// aren't charged to this site.
					setCollector(appSiteName); // within try, with "finally" at end to setCollector(null);

					// Recorded even for sites already cached, so the removal pass below keeps
					// them.
					existingDirs.put(appSiteName, appSiteName);

					if (get(appSiteName + "_" + "config_prop") == null)
					{
						String configPath = configDir + fs + appSiteName;

						config = new Properties();
						config.put("configPath", configPath);
						config.put("ps.discovery.siteName", "/" + appSiteName);
						config.put("ps.discovery.error", "Initial configuration in progress...");

						// The Properties is cached before loading, so the cache entry and the
						// loaders share one object and every value loadConfig adds appears in the
						// cache.
						put(appSiteName + "_" + "config_prop", config);

						loadConfig(configPath, appSiteName, config);
						loadProps(configPath, appSiteName, config);
						// loadFiles receives the parent configDir and the site name, and builds
						// configDir/site itself.
						loadFiles(configDir, appSiteName);
					}
				}
				finally
				{
					setCollector((List) null);
				}
			}
		}

		// ALL found directories were checked, now remove the sites whose directories are gone.
		Map siteMap = (Map) get("ps.discovery.siteList");
		// Without a site list no keys were ever collected, so there is nothing to remove.
		if (siteMap == null)
			return;

		int sufxLen = "config_prop".length() + 1;
		// Names are removed from siteMap only after this loop, because removing during iteration
		// of its entry set would make the iterator fail.
		List tbr = new ArrayList(siteMap.size());
		String dirName = null;
		for (Iterator it = siteMap.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			dirName = e.getKey().toString();
			Object o = existingDirs.get(dirName);
			if (o == null)
			{
				Iterator lIt = null;
				if (listeners.size() > 0)
				{
					notifyingListeners = true;
					try
					{
						for (lIt = listeners.iterator(); lIt.hasNext();)
						{
							SiteListener l = (SiteListener) lIt.next();
							l.siteRemoved(dirName, servletConfig, this);
						}
					}
					finally
					{
						notifyingListeners = false;
						if (waitingListeners.size() > 0)
						{
							for (lIt = waitingListeners.iterator(); lIt.hasNext();)
							{
								listeners.remove(lIt.next());
							}

							waitingListeners = new ArrayList();
						}
					}
				}

				// Listeners run first and still see the site's keys; the app-server mapping and
				// the cached keys go only afterwards.
				appServerToSiteNameMap.siteRemoved(dirName);

				// The list holds every key recorded while this site loaded, such as
				// site_config_prop, site_pstools__prop and per-language text and error entries, so
				// each of those entries is removed.
				for (Iterator it2 = ((List) e.getValue()).iterator(); it2.hasNext();)
				{
					String item = it2.next().toString();
					remove(item);
				}
				tbr.add(dirName);
			}
		}

		for (Iterator it3 = tbr.iterator(); it3.hasNext();)
		{
			siteMap.remove(it3.next());
		}
	}

	/**
	 * Open and load failures propagate as IOException, while failures to decode the credentials do
	 * not.
	 */
	public void readConfigFile( Properties config, String configPath ) throws IOException
	{
		InputStream ins = null;
		try
		{
			ins = new FileInputStream(configPath + File.separator + "configuration.properties");
			config.load(ins);

			// uppercase the "WebProfile" name
			String tmp = config.getProperty( "WebProfile", "" ).trim().toUpperCase();
			// A non-empty WebProfile is trimmed and uppercased, e.g. " dev " becomes "DEV".
			if ( tmp.length() > 0 )
				config.put( "WebProfile", tmp );

			// decode the stored credentials
			String pw = config.getProperty( "WebPassword", "" ).trim();
			String id = config.getProperty( "WebUserId", "" ).trim();
			// If the password fails to decode, neither value is replaced and a warning is printed.
			// If only the user id fails, the decoded password is kept, the id stays as stored, and
			// nothing is printed.
			boolean pwDone = false;
			try
			{
				pw = PSCipher.decodePassword( pw );
				config.put( "WebPassword", pw );
				pwDone = true;
				id = PSCipher.decodePassword( id );
				config.put( "WebUserId", id );
			}
			catch( Throwable t )
			{
				if( !pwDone )
				{
					System.out.println( "Warning: Check configuration file and rerun PSCipher if needed..." );
				}
			}
		}
		finally
		{
			// Close errors are swallowed so they don't replace an exception from loading.
			try
			{
				if( ins != null )
					ins.close();
			}
			catch( Throwable t )
			{

			}
		}
	}

	/**
	 * Returns false, leaving config without appServer, when the file can't be read or psserver is
	 * missing. Otherwise it copies the trimmed psserver to appServer and maps it to the site in
	 * the static appServerToSiteNameMap, which loadAllProps clears when the directory goes away.
	 */
	private boolean loadConfig(String configPath, String appSiteName, Properties config)
	{
		try
		{
			readConfigFile( config, configPath );
		}
		catch (Exception ex)
		{
			System.err.println("Can't open configuration file, " + ex);
			return false;
		}

		// make sure we have definitions
		if (config.getProperty("psserver") == null)
		{
			System.err.println("App server is not defined in site: " + appSiteName);
			return false;
		}

		config.put("appServer", config.getProperty("psserver").trim());

		appServerToSiteNameMap.putSiteNameForAppServer(config.getProperty("psserver").trim(), appSiteName);

		return true;
	}

	public void loadSafeModeConfig(Properties config, String siteName)
	{
		config.put("safeMode_forced", "true");
		// siteName must lack a leading slash to match the key loadProps puts, e.g. "hr" looks up
		// "hr_pstools__prop".
		GetWebProfileSvc.applyDefaultTransformers(config, (Properties) get(siteName + "_pstools__prop"));
	}

	public void finishCleanly(Properties config, String siteName)
	{
		// applyConfigHelpers must settle AuthTokenDomain before loadPortalXmls substitutes it into
		// the cookie rules, and listeners hear siteConfigured only after the stream files are
		// written.
		applyConfigHelpers(config, siteName);

		loadPortalXmls(config, siteName);

		writeWebProfStreams(config, siteName);

		if (listeners.size() > 0)
		{
			for (Iterator it = listeners.iterator(); it.hasNext();)
			{
				SiteListener sl = (SiteListener) it.next();
				sl.siteConfigured(siteName, servletConfig, this);
			}
		}
	}

	/**
	 * Each entry of site_webprofStreamNames is written through ConfigPath as an XML file named by
	 * its key under configPath/webprof. A missing configPath only logs and writes nothing.
	 */
	public void writeWebProfStreams(Properties config, String siteName)
	{
		String cfgPath = config.getProperty("configPath");
		if (cfgPath == null || cfgPath.length() == 0)
		{
			System.err.println("ASSUMPTION VIOLATED: WebProfile has no configPath");
			return;
		}

		ConfigPath cp = new ConfigPath(cfgPath);

		// Cache keys use the bare site name, e.g. "/hr" looks up "hr_webprofStreamNames".
		if (siteName.charAt(0) == '/')
			siteName = siteName.substring(1);

		Properties wpStreamNames = (Properties) get(siteName + "_webprofStreamNames");

		for (Iterator it = wpStreamNames.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			cp.storeData(e.getValue(), e.getKey().toString());
		}
	}

	/**
	 * Each MASK_LIST key present in props is overwritten in place with "(value hidden)", and its
	 * original value is returned so the caller can restore it. Returns null when props holds none
	 * of the masked keys.
	 */
	public static Map applyMasking(Map props)
	{
		Map unmaskedItems = new HashMap();
		Object tmp = null;

		for (int i = 0; i < MASK_LIST.length; i++)
		{
			tmp = props.get(MASK_LIST[i]);
			if (tmp != null)
			{
				unmaskedItems.put(MASK_LIST[i], tmp);
				props.put(MASK_LIST[i], "(value hidden)");
			}
		}
		if (unmaskedItems.size() == 0)
			unmaskedItems = null;

		return unmaskedItems;
	}

	/**
	 * Owns the configPath/webprof directory that storeData writes into. dirOk records once whether
	 * the directory is usable, so later writes are skipped without retrying creation.
	 */
	static class ConfigPath
	{
		File dir = null;
		boolean dirOk = false;

		public ConfigPath(String configPath)
		{
			dir = new File((String) null, configPath + File.separator + "webprof");

			// mkdir returns false when the directory already exists, so isDirectory is also
			// checked; either result allows writes.
			boolean dirCreated = dir.mkdir();
			// if dir creation was successful or it existed already...
			if (dirCreated || dir.isDirectory())
			{
				dirOk = true;
			}

			if (!dirOk)
			{
				System.err.println("ERROR: failed to create directory: " + dir);
			}
		}

		/**
		 * Swallows exceptions XMLEncoder meets while encoding parts of the object graph, so they
		 * neither abort the write nor reach the encoder's default reporting to standard error.
		 */
		public static class IgnorableException implements ExceptionListener
		{
			public void exceptionThrown(Exception e)
			{
			}
		}

		/**
		 * Skipped when the directory is unusable or data is null.
		 */
		public void storeData(Object data, String fn)
		{
			if (dirOk && data != null)
			{
				Map unmaskedItems = null;

				if (data instanceof Properties)
				{
					// Properties are masked in place before encoding, so masked values never reach
					// the file.
					unmaskedItems = applyMasking((Properties)data);
				}

				XMLEncoder e = null;
				IgnorableException ix = new IgnorableException();

				try
				{
					e = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(new File(dir, fn))));
					e.setExceptionListener(ix);
					e.writeObject(data);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				finally
				{
					// Restoring in finally puts the original values back into the live Properties
					// even when encoding throws, so the cached config keeps its real values.
					if (unmaskedItems != null)
					{
						((Properties)data).putAll(unmaskedItems);
					}

					if (e != null)
					{
						// Closing also flushes the encoder's buffered XML to the file.
						e.close();
					}
				}
			}
		}
	}

	/**
	 * When enableConfigHelper is "false" in any case, the method only fills an empty
	 * AuthTokenDomain from the session cookie domain and skips every check.
	 */
	public void applyConfigHelpers(Properties config, String siteName)
	{
		String atd = config.getProperty("AuthTokenDomain", "");
		String scd = config.getProperty("ps.discovery.sessionCookieDomain", "");

		if (config.getProperty("enableConfigHelper", "true").equalsIgnoreCase("false"))
		{
			if (atd.length() == 0 && scd.length() > 0)
			{
				config.put("AuthTokenDomain", scd);
			}

			return;

		}

		// validating ps.discovery.sessionCookieName
		String scn = config.getProperty("ps.discovery.sessionCookieName");
		// Problems with the cookie name are only logged; the name itself is kept.
		if (scn == null || scn.length() < 1 || Character.isDigit(scn.charAt(0)))
		{
			String logStr = "ERROR: session cookie name (" + scn
					+ ") is either empty, or using a numeric first character";
			sctx.log(logStr);
			System.err.println(logStr);
		}

		// The delimiters are . " : and ', and countTokens counts only non-empty pieces. "PS.TOKEN"
		// gives two pieces and is reported, while "PSTOKEN." gives one and is not.
		StringTokenizer st = new StringTokenizer(scn == null ? "" : scn, ".\":\'");
		if (st.countTokens() > 1)
		{
			String logStr = "ERROR: session cookie name (" + scn
					+ ") has one or more 'suspect' characters. Suspects are: .\":\'";
			sctx.log(logStr);
			System.err.println(logStr);
		}

		// validating AuthTokenDomain and ps.discovery.sessionCookieDomain
		atd = getLegitATD(atd, scd, siteName);
		// scd is never 'adjusted' in this service.

		config.put("AuthTokenDomain", atd);

		// validating default{scheme,port} and pswebservername
		String pswsn = config.getProperty("pswebservername");
		String ds = config.getProperty("defaultScheme");
		String dp = config.getProperty("defaultPort");

		pswsn = getLegitPSWSN(pswsn, atd, ds, dp, siteName);

		config.put("pswebservername", pswsn);
	}

	/**
	 * When scd is non-empty and atd is empty, shorter than scd, or doesn't end with scd, scd
	 * replaces atd. E.g. atd ".example.com" is shorter than scd ".hr.example.com", so scd wins,
	 * while atd ".hr.example.com" with scd ".example.com" is kept. A null atd becomes "" only when
	 * scd is empty.
	 */
	String getLegitATD(String atd, String scd, String siteName)
	{
		if (scd.length() > 0)
		{
			if (atd.length() == 0)
			{
				atd = scd;
			}
			else if (atd.length() < scd.length())
			{
				String logStr = "WARNING: site " + siteName
						+ ", session cookie domain (" + scd + ") > AuthTokenDomain ("
						+ atd + "), using compatible value";
				sctx.log(logStr);
				System.err.println(logStr);
				atd = scd;
			}
			else if (!atd.endsWith(scd))
			{
				String logStr = "WARNING: WebProfile site " + siteName
						+ ", AuthTokenDomain (" + atd + ") doesn't end with session cookie domain ("
						+ scd + "), using compatible value";
				sctx.log(logStr);
				System.err.println(logStr);
				atd = scd;
			}
		}

		if (atd == null)
			atd = "";

		return atd;
	}

	/**
	 * Returns the web server name to keep, or "" to drop it.
	 */
	String getLegitPSWSN(String pswsn, String atd, String ds, String dp, String siteName)
	{
		if (pswsn == null || pswsn.length() <= 0)
			pswsn = "";
		else
		{
			if (atd.length() > 0 && !pswsn.endsWith(atd))
			{
				// With atd ".example.com": "web" becomes "web.example.com", "web.host" with one
				// dot becomes "web.host.example.com", and "web.other.org" with two dots is
				// cleared. atd is appended exactly as given.
				int ix = pswsn.indexOf('.');
				// if there are 2 or more dots, then the dns name suggests
				// a different domain, so remove the name for safety's sake.
				if (ix != -1 && pswsn.indexOf('.', ix + 1) != -1)
				{
					String logStr = "ERROR: WebProfile site " + siteName
							+ ", pswebservername (" + pswsn + ") doesn't have AuthTokenDomain ("
							+ atd + "), removing pswebservername." +
							" Access the site directly and fix it.";
					sctx.log(logStr);
					System.err.println(logStr);
					pswsn = "";
				}
				else
				{
					String logStr = "WARNING: WebProfile site " + siteName
							+ ", pswebservername (" + pswsn + ") doesn't have AuthTokenDomain ("
							+ atd + "), adding it.";
					sctx.log(logStr);
					System.err.println(logStr);
					pswsn = pswsn + atd;
				}
			}

			if (pswsn.length() > 0) // check again
			{
				// A surviving name lacking either defaultScheme or defaultPort is dropped, so any
				// pswebservername left has both a scheme and a port.
				if (ds == null || ds.length() == 0 || dp == null || dp.length() == 0)
				{
					// user will have to manually manipulate config files to take care of this

					String logStr = "ERROR: WebProfile site " + siteName
							+ ", has pswebservername (" + pswsn + ") but doesn't have either defaultScheme ("
							+ ds + "), or defaultPort (" + dp + "), removing pswebservername. " +
							"Access site directly and fix it.";
					sctx.log(logStr);
					System.err.println(logStr);
					pswsn = "";
				}
			}
		}

		return pswsn;
	}

	public void loadPortalXmls(Properties config, String siteName)
	{
		final String cookieRules = "cookierules.xml";
		final String browserProps = "browserprops.xml";
		String bufStr = null;
		String atDomain = "";

		if (siteName.charAt(0) == '/')
			siteName = siteName.substring(1);

		try
		{
			// Keys put here join the site's collected list, so the cookie and browser entries are
			// removed with the site.
			setCollector(siteName); // within try, with "finally" at end to setCollector(null);

			// default cookie rules unless discovery supplied them
			if ("false".equals(config.getProperty("ps.discovery.complete", "false")))
			{
				bufStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<cookierules>"
						+ "<cookie name=\"*\" secure=\"false\" >"
						+ "<forward domain=\"*%AuthTokenDomain\" />"
						+ "<delete_on_logout delete=\"false\" />"
						+ "</cookie>"
						+ "<cookie name=\"JServSessionId*\" secure=\"false\" proxied=\"true\" >"
						+ "<delete_on_logout delete=\"true\" />"
						+ "</cookie>"
						+ "<cookie name=\"*PSJSESSIONID*\" secure=\"false\" >"
						+ "<delete_on_logout delete=\"true\" />"
						+ "</cookie>"
						+ "<cookie name=\"*WebLogicSession*\" secure=\"false\" >"
						+ "<delete_on_logout delete=\"true\" />"
						+ "</cookie>"
						+ "</cookierules>";
			}
			else
			{
				atDomain = config.getProperty("AuthTokenDomain", "");

				// After discovery, a svc_site_cookierules.xml entry in the cache takes the place
				// of the built-in rules.
				Object o = get("svc_" + siteName + "_" + cookieRules);
				if (o == null)
				{
					bufStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<cookierules>"
							+ "<cookie name=\"*\" secure=\"false\" >"
							+ "<forward domain=\"*%AuthTokenDomain\" />"
							+ "<delete_on_logout delete=\"false\" />"
							+ "</cookie>"
							+ "<cookie name=\"JServSessionId*\" secure=\"false\" proxied=\"true\" >"
							+ "<delete_on_logout delete=\"true\" />"
							+ "</cookie>"
							+ "<cookie name=\"*PSJSESSIONID*\" secure=\"false\" >"
							+ "<delete_on_logout delete=\"true\" />"
							+ "</cookie>"
							+ "<cookie name=\"*WebLogicSession*\" secure=\"false\" >"
							+ "<delete_on_logout delete=\"true\" />"
							+ "</cookie>"
							+ "</cookierules>";
				}
				else
				{
					bufStr = o.toString();
				}
			}

			// E.g. AuthTokenDomain ".example.com" turns domain="*%AuthTokenDomain" into
			// domain="*.example.com". The cookie rules are rewritten on every call, while the
			// browser props are set only when absent.
			bufStr = bufStr.replaceAll("%AuthTokenDomain", atDomain);
			this.put(siteName + "_" + cookieRules, bufStr);

			if (get(siteName + "_" + browserProps) == null)
			{
				this.put(
						siteName + "_" + browserProps,
						"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
								+ "<useragents>"
								+ "<!-- IE 5.01 on NT-->"
								+ "<useragent id=\"Mozilla/4.0 (compatible; MSIE 5.01; Windows NT; DigExt)\">"
								+ "<property name=\"CacheHomePage\" value=\"true\" />"
								+ "</useragent>"
								+ "<!-- IE 5.0 on Macintosh-->"
								+ "<useragent id=\"Mozilla/4.0 (compatible; MSIE 5.0; Mac_PowerPC)\">"
								+ "<property name=\"CacheHomePage\" value=\"true\" />"
								+ "</useragent>"
								+ "<!-- IE 4.5 on Macintosh-->"
								+ "<useragent id=\"Mozilla/4.0 (compatible; MSIE 4.5; Mac_PowerPC)\">"
								+ "<property name=\"CacheHomePage\" value=\"true\" />"
								+ "</useragent>"
								+ "<!--Netscape 4.72 on NT-->"
								+ "<useragent id=\"Mozilla/4.72 [en] (WinNT; I)\">"
								+ "<property name=\"CacheHomePage\" value=\"true\" />"
								+ "</useragent>"
								+ "<!--Netscape 6 on NT-->"
								+ "<useragent id=\"Mozilla/5.0 (Windows; U; WinNT4.0; en-US; m18) Gecko/20001108 Netscape6/6.0\">"
								+ "<property name=\"CacheHomePage\" value=\"true\" />"
								+ "</useragent>"
								+ "</useragents>");
			}
		}
		finally
		{
			setCollector((List) null);
		}
	}

	/**
	 * Builds the site's pstools properties, loads text and error files per language, and rewrites
	 * psftLanCodes as the sorted union of codes. Every path returns true; a file that can't be
	 * read just leaves its entry out.
	 */
	public boolean loadProps(String configPath, String appSiteName, Map config)
	{
		SimpleTokenizer lines = null;
		HashMap transformers = null;
		PSProperties pstoolsProp = null;

		BufferedInputStream ins = null;
		Properties textProp = null;
		Properties errorProp = null;

		Object o = get(appSiteName + "_" + "pstools__prop");

		if (o == null)
		{
			pstoolsProp = new PSProperties(true);
			put(appSiteName + "_" + "pstools__prop", pstoolsProp);

			transformers = GetWebProfileSvc.initTransformers();
			Transformer trans;
			String[] keys;

			Object pstpo = get("ps.discovery.pstoolsProps");
			// The first site loaded computes the defaults and publishes a copy under
			// ps.discovery.pstoolsProps. Later sites copy from it instead of running the
			// transformers and parsing again.
			if (!(pstpo instanceof Map))
			{

				keys = new String[]{
						"TUXNETDISTIMEOUT",
						"TUXEDOSENDTIMEOUT",
						"TUXEDORCVTIMEOUT"
				};

				for (int i = 0; i < keys.length; i++)
				{
					trans = (Transformer) transformers.get(keys[i]);
					trans.transform(null, config, pstoolsProp);
				}

				String dp = "CFR=fr_CA\n"
						+ "DAN=da\n"
						+ "DUT=nl\n"
						+ "ENG=en\n"
						+ "ESP=es\n"
						+ "FRA=fr\n"
						+ "GER=de\n"
						+ "ITA=it\n"
						+ "JPN=ja\n"
						+ "POL=pl\n"
						+ "POR=pt\n"
						+ "SVE=sv\n"
						+ "ZHS=zh_CN\n"
						+ "ZHT=zh_TW\n"
						+ "fr_CA=CFR\n"
						+ "da=DAN\n"
						+ "nl=DUT\n"
						+ "en=ENG\n"
						+ "es=ESP\n"
						+ "fr=FRA\n"
						+ "de=GER\n"
						+ "it=ITA\n"
						+ "ja=JPN\n"
						+ "pl=POL\n"
						+ "pt=POR\n"
						+ "sv=SVE\n"
						+ "zh_CN=ZHS\n"
						+ "zh_TW=ZHT\n"
						+ "psftLanCodes=CFR,DAN,DUT,ENG,ESP,FRA,GER,ITA,JPN,POL,POR,SVE,ZHS,ZHT\n";

				lines = new SimpleTokenizer(dp, '\n');
				String nvp;
				int x;
				while (lines.hasMoreTokens() == true)
				{
					nvp = lines.nextToken();
					x = nvp.indexOf('=');
					// Each line splits at its first '=', so "CFR=fr_CA" maps CFR to fr_CA and the
					// reverse line maps fr_CA back to CFR.
					pstoolsProp.put(nvp.substring(0, x), nvp.substring(x + 1));
				}

				Map pstp = new HashMap(pstoolsProp.size() + 8);
				pstp.putAll(pstoolsProp);

				// the shared copy is not collected as a key of this site
				List old = setCollector((List) null);
				// The previous collector is restored just after, so the site's later puts are
				// still recorded.
				put("ps.discovery.pstoolsProps", pstp);
				setCollector(old);
			}
			else
			{
				pstoolsProp.putAll((Map) pstpo);
			}
		}
		else
		{
			pstoolsProp = (PSProperties) o;
		}

		int oca;
		Map newLangMap = new TreeMap();
		HtmlUtil htmlUtil = new HtmlUtil();
		String existingCodes = pstoolsProp.getProperty("psftLanCodes");

		String[] oldCdArr = htmlUtil.ToArray(existingCodes);
		for (oca = 0; oca < oldCdArr.length; oca++)
			newLangMap.put(oldCdArr[oca], oldCdArr[oca]);

		String textName;
		String errorName;
		String textNameS, errorNameS;
		// getFileLangArray adds ENG and the codes found in file names to newLangMap and returns
		// all of its values, so the loop covers both listed codes and file codes.
		Object[] fileCdArr = getFileLangArray(configPath, newLangMap);

		for (int i = 0; i < fileCdArr.length; i++)
		{
			String langCd = fileCdArr[i].toString();
			newLangMap.put(langCd, langCd);

			textName = configPath + fs + "text.properties";
			errorName = configPath + fs + "errors.properties";

			textNameS = appSiteName + "_text_" + langCd +  "_prop";
			errorNameS = appSiteName + "_error_" + langCd +   "_prop";

			// ENG reads the unsuffixed files; any other code reads suffixed ones, e.g. FRA reads
			// text_FRA.properties.
			if (!langCd.equalsIgnoreCase("ENG"))
			{
				textName = configPath + fs + "text_" + langCd + ".properties";
				errorName = configPath + fs + "errors_" + langCd + ".properties";
			}

			textProp = new Properties();
			errorProp = new Properties();

			// An existing entry is kept; a missing or unreadable file leaves no entry and is not
			// reported.
			if (get(textNameS) == null)
			{
				try
				{
					ins = new BufferedInputStream(new FileInputStream(textName));
					textProp.load(ins);
					ins.close();
					put(textNameS, textProp);
				}
				catch (Exception ex)
				{
				}
				finally
				{
					try
					{
						if (ins != null)
							ins.close();
					}
					catch (IOException x)
					{
					}
				}
			}

			if (get(errorNameS) == null)
			{
				try
				{
					ins = new BufferedInputStream(new FileInputStream(errorName));
					errorProp.load(ins);
					ins.close();
					put(errorNameS, errorProp);
				}
				catch (Exception ex)
				{
				}
				finally
				{
					try
					{
						if (ins != null)
							ins.close();
					}
					catch (IOException x)
					{
					}
				}
			}
		}

		// if properties exist for langs NOT provided by the language files,
		// then use those properties.
		Object langsObj = get(appSiteName + "_langs_prop");

		// Entries of site_langs_prop go in both directions: key to value via putAll, value back to
		// key in the loop, and each key joins the code list.
		if (langsObj instanceof Properties)
		{
			Map langObjMap = (Map) langsObj;
			pstoolsProp.putAll(langObjMap);
			Object k;

			for (Iterator it = langObjMap.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry en = (Map.Entry) it.next();
				k = en.getKey();
				newLangMap.put(k, k);
				pstoolsProp.put(en.getValue(), k);
			}
		}

		StringBuffer newCodes = new StringBuffer(newLangMap.size() * 4);
		for (Iterator it = newLangMap.entrySet().iterator(); it.hasNext();)
		{
			newCodes.append(((Map.Entry) it.next()).getKey().toString());
			newCodes.append(',');
		}

		// newLangMap is a TreeMap, so codes come out sorted, and it always holds ENG, so dropping
		// the trailing comma never meets an empty buffer. E.g. {ENG, FRA} gives "ENG,FRA".
		pstoolsProp.put("psftLanCodes", newCodes.substring(0, newCodes.length() - 1));
		return true;
	}

	private static String defCd = "ENG";

	/**
	 * ENG is always added. A path that isn't a directory, or an empty one, is reported but still
	 * yields the codes already in m.
	 */
	public Object[] getFileLangArray(String configPath, Map m)
	{
		m.put(defCd, defCd);

		String[] names = new File(configPath).list();

		if (names == null || names.length == 0)
			System.err.println("WARNING: no files matching: " + configPath);
		else
		{
			addLangCodes(names, m);
		}

		// values are the known codes plus those found in the filenames
		return m.values().toArray();
	}

	/**
	 * Takes three-character codes from names like text_FRA.properties: under is 4, the next dot is
	 * 8, and 8 − 4 = 4 yields "FRA". text_fr_CA.properties gives 10 − 4 = 6 and is skipped, as are
	 * names with no underscore.
	 */
	private void addLangCodes(String[] files, Map m)
	{
		int dot;
		String fn;
		int under;
		String langCd;

		for (int i = 0; i < files.length; i++)
		{
			fn = files[i];
			if (fn.endsWith(".properties")
					&& (fn.startsWith("text") || fn.startsWith("errors")))
			{
				under = fn.indexOf('_');
				if (under != -1)
				{
					dot = fn.indexOf(".", under);
					if (dot == -1)
						dot = fn.length();

					if (dot - under == 4)
					{
						langCd = fn.substring(under + 1, dot);
						m.put(langCd, langCd);
					}
				}
			}
		}
	}

	/**
	 * Caches the raw bytes of each plain file in configPath/appSiteName, except property, log and
	 * the two portal XML files, keyed site_filename. Returns false only when the directory is
	 * missing.
	 */
	public boolean loadFiles(String configPath, String appSiteName)
	{
		File outFile = new File(configPath + fs + appSiteName);

		if (!outFile.exists())
		{
			return false;
		}

		File[] filesArr = outFile.listFiles();

		BufferedInputStream ins = null;
		File file;
		String fn;
		int nRead;
		byte buf[];

		for (int i = 0; i < filesArr.length; i++)
		{
			file = filesArr[i];
			fn = file.getName();
			if (!fn.endsWith(".properties")
					&& !fn.endsWith(".log")
					&& !file.isDirectory()
					&& !fn.equals("cookierules.xml")
					&& !fn.equals("browserprops.xml"))
			{
				// The buffer is sized from the length at listing time; if the file is shorter when
				// read, the loop stops at EOF and the remaining bytes stay zero.
				int fileLen = (int) file.length();
				String fileName = configPath + fs + appSiteName + fs + fn;

				try
				{
					ins = new BufferedInputStream(new FileInputStream(fileName));
					buf = new byte[fileLen];

					// read in file
					nRead = 0;
					int len = fileLen;
					int offset = 0;
					// read may return fewer bytes than asked, so offset advances until the buffer
					// is full or EOF.
					while (len > 0 && (nRead = ins.read(buf, offset, len)) != -1)
					{
						offset += nRead;
						len -= nRead;
					}
					ins.close();
					put(appSiteName + "_" + file.getName(), buf);
				}
				catch (Exception ex)
				{
					System.err.println("[" + new Date() + "] Can't open " + fileName);
				}
				finally
				{
					try
					{
						if (ins != null)
							ins.close();
					}
					catch (IOException x)
					{
					}
				}
			}
		}
		return true;
	}

	public PSCacheHashTable(Hashtable wrapped)
	{
		this.wrapped = wrapped;
	}

	// while set, every key put into the cache is recorded in this list
	List collector = null;

	/**
	 * Points the collector at this site's key list inside ps.discovery.siteList, creating the map
	 * or list when it is missing or of another type, and returns the previous collector. A leading
	 * slash is stripped, so "/hr" and "hr" share one list.
	 */
	public List setCollector(String siteName)
	{
		if (siteName.charAt(0) == '/') siteName = siteName.substring(1);
		List ret = null;

		Object oSiteMap = get("ps.discovery.siteList");
		if (oSiteMap instanceof Map)
		{
			Object oList = ((Map) oSiteMap).get(siteName);

			if (oList instanceof List)
			{
				ret = setCollector((List) oList);
			}
			else // value isn't a List, force correctness
			{
				List items = new ArrayList(100);
				((Map) oSiteMap).put(siteName, items);

				ret = setCollector(items);
			}
		}
		else
		{
			List items = new ArrayList(100);
			Map siteMap = new HashMap();
			siteMap.put(siteName, items);

			put("ps.discovery.siteList", siteMap);

			ret = setCollector(items);
		}

		return ret;
	}

	public List clearCollector()
	{
		return setCollector((List) null);
	}

	/**
	 * Returns the old collector so callers can restore it, as loadProps does.
	 */
	List setCollector(List collector)
	{
		List old = this.collector;
		this.collector = collector;

		return old;
	}

	/**
	 * The key is recorded before storing. A key put twice is listed twice; the second remove
	 * during site removal just returns null.
	 */
	public synchronized Object put(Object key, Object value)
	{
		if (collector != null)
			collector.add(key);

		return wrapped.put(key, value);
	}

	/**
	 * Holds every cache entry; the inherited Hashtable storage is never touched by the overridden
	 * methods.
	 */
	private Hashtable wrapped;

	public synchronized int size()
	{
		return wrapped.size();
	}

	public synchronized boolean isEmpty()
	{
		return wrapped.isEmpty();
	}

	public synchronized Enumeration keys()
	{
		return wrapped.keys();
	}

	public synchronized Enumeration elements()
	{
		return wrapped.elements();
	}

	public synchronized boolean contains(Object value)
	{
		return wrapped.contains(value);
	}

	public boolean containsValue(Object value)
	{
		return wrapped.containsValue(value);
	}

	public synchronized boolean containsKey(Object key)
	{
		return wrapped.containsKey(key);
	}

	public synchronized Object get(Object key)
	{
		return wrapped.get(key);
	}

	public synchronized Object remove(Object key)
	{
		return wrapped.remove(key);
	}

	public synchronized void putAll(Map t)
	{

		wrapped.putAll(t);
	}

	public synchronized void clear()
	{
		wrapped.clear();
	}

	/**
	 * Returns a copy of the wrapped table, not a PSCacheHashTable, so the copy has no collector or
	 * listeners.
	 */
	public synchronized Object clone()
	{
		return wrapped.clone();
	}

	public synchronized String toString()
	{
		return wrapped.toString();
	}

	/**
	 * The returned views are backed by wrapped, so changes through them change the cache.
	 */
	public Set keySet()
	{
		return wrapped.keySet();
	}

	public Set entrySet()
	{
		return wrapped.entrySet();
	}

	public Collection values()
	{
		return wrapped.values();
	}

	public synchronized boolean equals(Object o)
	{
		return wrapped.equals(o);
	}

	public synchronized int hashCode()
	{
		return wrapped.hashCode();
	}
}
