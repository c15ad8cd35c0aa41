package psft.pt8.auth;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psft.pt8.net.LoginInfo;
import psft.pt8.util.PIAContext;

/**
 * This class offers helper functions for more deeply 
 * controlling the process of Oracle/DrariRex/PeopleTools
 * profile loading and unloading.
 */
public class WebProfile implements WebProfileConstants {

    static final boolean DEBUG=false;
    static final String PS_DISCOVERY = "PS_DISCOVERY";
    static final String ERR_CONFIG_FILE = "An error occurred reading the configuration file in web profile. ";

    /**
     * Try to load profile and return the reason for failure,
     * a discovery cookie, or null if successful.
     * 
     * @param scfg
     * @param request
     * @return reason for failure, a discovery cookie, or null
     */
    public static Object checkAndLoadProfile(
	    ServletConfig scfg,
	    HttpServletRequest request)
    {
        String siteName = getSiteName(request);
        if (siteName == null) {
            return "Invalid site name in URL";
        }
	Properties cfgProps = getConfigProps(siteName, request);
	if (cfgProps == null) {
	    return "Site name is not valid. "
		 + "Check your url syntax and try again.";
	}
	// a pending reload is flagged by a non-empty discovery error
	if ( cfgProps.getProperty("ps.discovery.error","").length() != 0 &&
		!cfgProps.getProperty("safeMode_set","false")
		  .equalsIgnoreCase("true") ) {
	    return loadProfile(scfg, request, cfgProps, siteName);
	}
	return null;
    }
    
    private static Object loadProfile(
	    ServletConfig scfg,
            HttpServletRequest request, 
            Properties cfgProps, 
            String siteName)
    {
            boolean raEqual = true;
            String ra = request.getRemoteAddr();
            try {
                raEqual = (ra.equals(InetAddress.getLocalHost().getHostAddress()));
            } catch (Throwable x) {
                // this should not matter
                System.err.println("Caught: "+x);
            }
            
	    //
	    // Return cookie reflecting the session's
	    // maxInactiveInterval (seconds) if no cookies were sent
	    // and request originated locally with discovery parameter:
	    //
	    // $(url)$(pid)/signon.html?cmd=PS_DISCOVERY
	    // 
	    String qs = request.getQueryString();
	    if ( raEqual && 
		request.getCookies() == null && 
		qs != null &&
 		qs.indexOf("cmd="+PS_DISCOVERY) != -1 ) {
		return new Cookie(PS_DISCOVERY,""+
		    request.getSession(true).getMaxInactiveInterval()
		);
	    }

	    PSCacheHashTable psCache = 
		PSAuthenticator.getPSCacheHashTable();
	    ServletContext sctx = scfg.getServletContext();
	    String lockObject = cfgProps.getProperty(
				"ps.discovery.siteName");
	    // strict locking mode - first caller to check wins:
	    synchronized (lockObject) {
                // re-check: another thread may already have 
		// done the refresh
		if ( cfgProps.getProperty("ps.discovery.error","").length()
				!= 0 &&
		     !cfgProps.getProperty("safeMode_set","false")
			.equalsIgnoreCase("true") ) {
		    // re-read the local config file
		    String cfgPath = cfgProps.getProperty("configPath");
		    try {
			psCache.readConfigFile(cfgProps, cfgPath);
		    } catch (Throwable x) {
			PIAContext.getPIAContext().log(
			  ERR_CONFIG_FILE+"\r\n"+cfgPath,x);
			return ERR_CONFIG_FILE;
		    }
		boolean complete = false;
		HashMap discoveryMap = null;
                
                // set the appropriate context for the collector
                psCache.setCollector(siteName);
                // store raw Properties from config as an entry
                // for the cache collector, 
                // using the key: WebProfileName_webprofStreamNames
                Properties wpStreamNames = new Properties();
                wpStreamNames.put("config_prop", cfgProps);
                String wpsnCacheKey;
                if (siteName.charAt(0) == '/') {
                      wpsnCacheKey = siteName.substring(1)+"_webprofStreamNames";
                }
                else {
                      wpsnCacheKey = siteName+"_webprofStreamNames";
                }
                psCache.put(wpsnCacheKey, wpStreamNames);
                //
                // reset collector back to null:
                //
                psCache.setCollector((List)null);
                
                Properties finalOverrides = new Properties();
		try {
		    // check again - optimistic locking to include 
		    // loading of the discoveryMap:
		    //
		    if ( (discoveryMap =
			(HashMap)psCache.get("discoveryMap")) != null) {
			// complete from another thread...
			complete = true;
		    }
		    else {
			synchronized (psCache.webDiscoveryLock) {
			    // the very latest check again inside
			    // the scope of synchronized... 
			    // because we need to prevent condition of 
			    // re-entering this code after another 
			    // thread completed it. we need the map!
			    if ((discoveryMap=
				(HashMap)psCache.get("discoveryMap")) == null) {
				// server, client and JVM details
				//
				discoveryMap = new LinkedHashMap(64);
				discoveryMap.put("ps.discovery.toolsRelease", "8.48");
				discoveryMap.put("ps.discovery.serverInfo",sctx.getServerInfo());
				String clientName = request.getRemoteHost();
				if (clientName==null || clientName.length()==0) {
				    clientName = request.getRemoteAddr();
				}
				discoveryMap.put("ps.discovery.clientName", clientName.toLowerCase());
				try {
				    if (sctx.getServletContextName() != null) {
					discoveryMap.put("ps.discovery.servletContextName", sctx.getServletContextName());
				    }
				    discoveryMap.put("java.class.path", System.getProperty("java.class.path"));
				    discoveryMap.put("java.home", System.getProperty("java.home"));
				    discoveryMap.put("java.vendor", System.getProperty("java.vendor"));
				    discoveryMap.put("java.version", System.getProperty("java.version"));
				    discoveryMap.put("java.vm.info", System.getProperty("java.vm.info"));
				    discoveryMap.put("java.vm.name", System.getProperty("java.vm.name"));
				    discoveryMap.put("os.name", System.getProperty("os.name"));
				    discoveryMap.put("os.arch", System.getProperty("os.arch"));
				    discoveryMap.put("os.version", System.getProperty("os.version"));
				    discoveryMap.put("user.dir", System.getProperty("user.dir"));
				}
				catch (Throwable t) {
				    t.printStackTrace(System.err);
				}
				boolean retried = false;
				complete = false;
				String serverInfo = sctx.getServerInfo();
				StringTokenizer tokens = 
				    new StringTokenizer(serverInfo," -/");
				//
				// Let's identify each of the known servers
				// and call discovery with special 
				// class extension for every appserver:
				// 
				String serverType = "";
				while (true) {
				    while (tokens.hasMoreTokens()){
					serverType = tokens.nextToken();
					String className = 
					    "psft.pt8.auth."+serverType+"Discovery";
					try {
					    Class clazz = Class.forName(className);
					    WebProfileDiscovery discovery = 
						(WebProfileDiscovery)clazz.newInstance();
					    complete = discovery.getServerProperties(request,
						sctx,
						cfgProps,
						discoveryMap);
					}
					catch (Exception x) {
						System.err.println(
						  "ERROR: Uncaught exception running: "+className+"\n  "+x);
						x.printStackTrace(System.err);
					}
					// just use whatever comes first and skip out of loop:
					break;
				    } // end while - more tokens (to really just go one iteration)
				    if (serverType.length() != 0) {
					break;
				    }
				    if (retried) {
					// the fallback server name also yielded nothing
					String logStr = "ERROR: UNSUPPORTED SERVER TYPE: "+sctx.getServerInfo();
					System.err.println(logStr);
					discoveryMap.put("ps.discovery.error", logStr);
					break;
				    }
				    // retry once if server is actually Weblogic or IBM
				    serverInfo = serverInfo.toLowerCase();
				    if (serverInfo.indexOf("weblogic") != -1) {
					retried = true;
					tokens = new StringTokenizer("WebLogic"," -/");
				    }
				    else if (serverInfo.indexOf("ibm") != -1 || 
					     serverInfo.indexOf("websphere") != -1) {
					retried = true;
					tokens = new StringTokenizer("IBM"," -/");
				    }
				    else {
					break;
				    }
				}
				// ok - it's configurable at this point or reverted to 
				// internal default values if any error happened above... 
				if (complete) {
				    psCache.put("discoveryMap", discoveryMap);
				}
			    }
			    else {
				// map was loaded by another thread
				complete = true;
			    }
			} // sync on the global discovery block
		    }

		    // verify settings here, and override with
		    // location of the product files if we are running in safe mode
		    if ("true".equalsIgnoreCase(cfgProps.getProperty("safeMode", "false"))) {
			String logStr= "WebProfile: Safe Mode requested, booting with local internal settings";
			System.out.println(logStr);
			sctx.log(logStr);
			cfgProps.putAll(discoveryMap);
			cfgProps.put("ps.discovery.error","SITE CONFIGURED USING INTERNAL DEFAULT SETTINGS BY REQUEST");
			psCache.loadSafeModeConfig(cfgProps, siteName.substring(1));
			// we don't want to do receive this over and over...
			cfgProps.put("safeMode_set", "true");
			return null;
		    }
		    if (!complete) {
			// fall back to default settings...
			psCache.loadSafeModeConfig(cfgProps, siteName.substring(1));
			// copy all necessary items:
			cfgProps.putAll(discoveryMap);
			String errorToShow = cfgProps.getProperty("ps.discovery.error");
			if (errorToShow != null && errorToShow.length() != 0) {
			    return errorToShow;
			}
			errorToShow = "WebProfile: The web server internal configuration discovery failed.";
			return errorToShow;
		    }
		    else {
			boolean validCfgProps = true;
			for (int i = 0; i < requiredProps.length; i++) {
			    String tmp = (String) cfgProps.get(requiredProps[i]);
			    if (tmp == null || tmp.trim().length() < 1) {
				System.err.println("The "+requiredProps[i]+" property is invalid!");
				validCfgProps = false;
			    }
			}
			if (!validCfgProps) {
			    return "Required configuration items are invalid or missing. See error log for details.";
			}         
			Properties svcProps = new Properties();
			svcProps.putAll(discoveryMap);
			// make sure we don't propagate error back over...
			svcProps.remove("ps.discovery.error");
			// client machine from the request
			String clientName = request.getRemoteHost();
			if (clientName==null || clientName.length()==0) {
			    clientName = request.getRemoteAddr();
			}
			// web profile name, psserver, service name
			// those items that are not typically found on the appserver
			svcProps.put("ps.discovery.clientName", clientName.toLowerCase());
			svcProps.put("WEBPROFILENAME", cfgProps.get("WebProfile"));
			svcProps.put("psserver", cfgProps.getProperty("psserver"));
			svcProps.put("appServer", cfgProps.getProperty("appServer"));
			svcProps.put("configPath", cfgProps.getProperty("configPath"));
			svcProps.put("ps.discovery.siteName", cfgProps.getProperty("ps.discovery.siteName"));
			svcProps.put("WebUserId", cfgProps.getProperty("WebUserId"));
			svcProps.put("WebPassword", cfgProps.getProperty("WebPassword"));
			if(cfgProps.getProperty("WebAppServer") != null) {
			    svcProps.put("WebAppServer", cfgProps.getProperty("WebAppServer"));
			}
			if( cfgProps.getProperty("ReportRepositoryPath") != null) {
			    svcProps.put("ReportRepositoryPath", cfgProps.getProperty("ReportRepositoryPath"));
			}
			if( cfgProps.getProperty("auditPWD") != null) {
			    svcProps.put("auditPWD", cfgProps.getProperty("auditPWD"));
			}
			// see if we need locally overridden properties
			String listToCopy = cfgProps.getProperty("localoverrides", "");
			StringTokenizer items = new StringTokenizer(listToCopy,", ");
			while (items.hasMoreTokens()) {
			    String item = items.nextToken();
			    String valu = "";
			    if (item.length() > 0) {
				valu = cfgProps.getProperty(item);
				if (valu != null) {
				    svcProps.put(item, valu);
				    // recycle local overrides after the load
				    finalOverrides.put(item, valu);
				}
			    }
			}
			// make sure again we don't propagate error back over...
			cfgProps.remove("ps.discovery.error");
			// Now load from appserver PeopleTools profile:
			// 
			//   request PIA Web Profile from the
			//   GetWebProfile service.
			//
			GetWebProfileSvc svc = null;
                        String appServer = null;
			try {
			    List siteList = new ArrayList();
			    siteList.add(0, svcProps);				
						
			    appServer = (String) cfgProps.get("WebAppServer");
			    
			    if (appServer == null || appServer.length() < 1) {
				appServer = (String) cfgProps.get("psserver");
			    }
			    LoginInfo loginInfo = new LoginInfo(appServer, (String) cfgProps.get("WebUserId"), 
					 (String) cfgProps.get("WebPassword"), null);
			    String webServerHostName = 
				svcProps.getProperty("ps.discovery.listenHost");
			    if (webServerHostName == null || 
				webServerHostName.length() == 0) {
				try {
				    webServerHostName = InetAddress.getLocalHost().getHostName();
				} catch (Throwable t) {
				    webServerHostName = "Unavailable";
				}
			    }
			    svc = new GetWebProfileSvc(siteList,loginInfo,webServerHostName.toLowerCase(),sctx,psCache);
			    svc.requestService();
			}
			catch (Exception x) {
			    String logStr = "ERROR: WebProfile loading internal default settings"+
			    " because of an Exception while communicating with \""+appServer+"\"";
			    sctx.log(logStr);
			    System.err.println(logStr);
			    x.printStackTrace(System.err);
			    // re-load config settings from safe mode file location, so
			    // that it is safe to boot with local settings if nobody can 
			    // connect to the profile service to obtain everything else
			    //
			    cfgProps.putAll(svcProps);
			    if ( cfgProps.getProperty("ps.discovery.error","").length() == 0) {
				cfgProps.put("ps.discovery.error",
				"CHECK APPSERVER LOGS. "+
				"THE SITE BOOTED WITH INTERNAL DEFAULT SETTINGS, BECAUSE OF: "+
				x.toString());
			    }
			    psCache.loadSafeModeConfig(cfgProps, siteName.substring(1));
			    // while at it copy the overrides for the next steps
			    cfgProps.putAll(finalOverrides);
			    return null;
			}
			finally {		    // clean services and leave
			    if (svc != null) {
				svc.cleanup();
			    }
			}
			// reapply local overrides
			cfgProps.putAll(finalOverrides);
		    } // end of else branch (complete)
                } finally {
                    // finish cache handling for this site
                    psCache.finishCleanly(cfgProps, siteName);
		}
                }
		return null;
	    } // end of synchronized(lockObject)
    }
    
    //--
    // Force reloading of the profile
    //--
    public static void forceReloadProfile(
	    ServletConfig scfg,
            HttpServletRequest request)
    {
	ServletContext sctx = scfg.getServletContext();
	String siteName = getSiteName(request);
	if (siteName == null) {
	    return;
	}
        
	PSCacheHashTable psCache = PSAuthenticator.getPSCacheHashTable();
	psCache.init(scfg);
	
	// needed for mutual exclusion of the reload by
	// default siteName
	Properties cfgProps = getConfigProps(siteName, request);
	if (cfgProps == null) {
	    return;
	}
	String lockObject = cfgProps.getProperty(
	    "ps.discovery.siteName");
	synchronized (lockObject) {
	    if ( cfgProps.getProperty("ps.discovery.error","").length() 
		  != 0) {
		// reload already pending
		return;
	    }
	    // the site's text and error tables and files are read anew here, its
	    // configuration file on the next request
	    String site = siteName.substring(1);
	    String cfgPath = cfgProps.getProperty("configPath");
	    for (Object key : new ArrayList(psCache.keySet())) {
		if (key.toString().startsWith(site + "_text_") || key.toString().startsWith(site + "_error_"))
		    psCache.remove(key);
	    }
	    psCache.loadProps(cfgPath, site, cfgProps);
	    psCache.loadFiles(new File(cfgPath).getParent(), site);
	    // a non-empty error flags the site for reload on the next request
	    cfgProps.put("ps.discovery.error",
		"Reload configuration in progress...");
	    return;
	}
    } 
    

    //--
    // Display a profile from the cache, or appropriate error message
    //--
    public static void displayProfile(
	    HttpServletRequest request,
	    HttpServletResponse response,
	    ServletConfig scfg) {

	ServletContext sctx = scfg.getServletContext();
	try {
	    response.setContentType("text/plain");
	    PrintWriter out = response.getWriter();

	    String siteName = getSiteName(request);
	    if (siteName == null) {
		out.println("Invalid site name in URL");
		return;
	    }
	    Properties cfgProps = getConfigProps(siteName, request);
	    if (cfgProps == null) {
		out.println("Configuration is not initialized for "+siteName);
	    }
	    else {
		String lastError = cfgProps.getProperty("ps.discovery.error","");
		if (lastError.length()>0) {
		    out.println(lastError);
		}
		// display the content of the webprofile itself
		String b = request.getParameter("allOfValue");
		printConfiguration(cfgProps, out, Boolean.valueOf(b));
	    }
	}
	catch (IOException x) {
	    x.printStackTrace(System.err);
	}
    }
    
    public static void printConfiguration(Map config, java.io.PrintWriter outWriter, boolean allOfValue) {
	StringBuffer sb = new StringBuffer(3072);
	sb.append("-- listing properties --\n");
	Comparator cmp = new Comparator() {
	    public int compare(Object o1, Object o2) {
		if(o1 == null) {
		    if(o2 == null) {
			return 0;
		    }
		    else {
			return 1;
		    }
		}
		if(o2 == null) {
		    return -1;
		}
		if(o1 == o2) {
		    return 0;
		}
		return o1.toString().compareToIgnoreCase(o2.toString());
	    }
	    public boolean equals(Object obj) {
		if(obj == null) { return false; }
		return toString().equalsIgnoreCase(obj.toString());
	    }
	};
	Map tm = new TreeMap(cmp);
	tm.putAll(config);
	java.util.Iterator it = tm.entrySet().iterator();
	while(it.hasNext()) {
	    java.util.Map.Entry e = (java.util.Map.Entry)it.next();
	    String key = e.getKey().toString();
	    String val = String.valueOf(e.getValue());
	    if (!allOfValue && val.length() > 80) {
		    val = val.substring(0,77)+"...";
	    }
	    sb.append(key + "=" + val + "\n");
	}
	outWriter.write(sb.toString());
	outWriter.flush();
    }

    public static final
    String getSiteName(HttpServletRequest request) {
        
        String pathInfo = request.getPathInfo();
	if (pathInfo == null || pathInfo.length() < 2) {
	    return null;
	}
	int pix = pathInfo.indexOf(47,1);
	String siteName;
	if (pix > 0) {
	    siteName = pathInfo.substring(0,pix);
	}
	else {
	    siteName = pathInfo;
	}
	// strip a trailing _newwin or numeric pid suffix
	int lastUnder = siteName.lastIndexOf("_");
	if (lastUnder > 0) {
	    // pid or newwin?
	    boolean newwin = false;
	    if (siteName.length() - lastUnder == 7) {
		newwin = siteName.substring(lastUnder+1).equalsIgnoreCase("newwin");
	    }
	    if (newwin) {
		siteName = siteName.substring(0,lastUnder); 
	    }
	    else {
		try {
		    Integer.parseInt(
		    siteName.substring(lastUnder+1));
		    siteName = siteName.substring(0,lastUnder);
		}
		catch (NumberFormatException x) {
		    // return entire siteName/firstLevelElement
		}
	    }
	}
	return siteName;
    }        
    //***************************************************************************
    // Function:       getConfig
    //
    // Description:    entrypoint to get the config file object
    //                 if already validated and created the uses
    //                 the name passed to get the correct object
    //***************************************************************************
    public static Properties getConfig(HttpServletRequest request) {
        String siteName = getSiteName(request);
        if (siteName == null) {
           return null;
        }
        return getConfigProps(siteName, request);
    }

    //***************************************************************************
    // Function:       getConfigProps
    //
    // Description:    returns the config file properties as a hash table
    //***************************************************************************
    private static Properties getConfigProps(String siteName, HttpServletRequest req) {
	if (siteName == null || siteName.length() < 1) {
		System.err.println(
		  "ASSUMPTION VIOLATED: null/empty siteName from: "+req.getRemoteAddr());
		return null;
        }
        PSCacheHashTable psCache =
                    PSAuthenticator.getPSCacheHashTable();
        if (siteName.charAt(0)=='/') {
            siteName = siteName.substring(1);
        }
        // -- config is cached under "<siteName>_config_prop"
        return (Properties)psCache.get(siteName + "_" + "config_prop");
    }
}
