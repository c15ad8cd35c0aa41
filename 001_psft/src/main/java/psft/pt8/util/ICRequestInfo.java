/*
 * Bundles one request's adapters, URL location, browser and portal details and user id, and
 * derives further values from the request's path info, query parameters and headers. Parameter
 * getters read only the first value and fall back to -1, null or "" when it is absent. Window
 * names and URLs come from the home segment of the path info through PSHttpUtil. The full
 * constructor reads portal info once, while getCacheSettings parses cache settings on its first
 * call and keeps them. Methods that read the request need a constructor that supplied one.
 */
package psft.pt8.util;

import java.util.StringTokenizer;

import psft.pt8.adapter.IPSRequestAdapter;
import psft.pt8.adapter.IPSResponseAdapter;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.CacheManager;
import psft.pt8.cache.CacheSettings;
import psft.pt8.gen.BuildConstants;

public class ICRequestInfo implements BuildConstants
{
    private IPSRequestAdapter  request;
    private IPSResponseAdapter response;
    private String urlLoc;
    /**
     * Package-visible, so classes in psft.pt8.util can read these without the getters.
     */
    String browserType;
    String browserVersion;
    String browserPlatform;
    String browserCompression;

    /**
     * Null until setServiceName is called; no constructor sets it.
     */
    private String m_strServiceName = null;

    private String m_strAuthTokenDomain = null;
    private boolean m_bRunningInPortal = false;
    private String userId = "";
    private PortalInfo m_portalInfo = null;
    /**
     * Set only through setCacheInfo; cSettings below is instead filled lazily from the request.
     */
    private CacheInfo cacheInfo = null;
	private CacheSettings cSettings = null;
    private int nIDDA = 0;

    /**
     * Leaves every field at its default, including a null request.
     */
    public ICRequestInfo() {}

    public ICRequestInfo(IPSRequestAdapter request) {
	this.request = request;
    }

    public ICRequestInfo(IPSRequestAdapter request,
			 IPSResponseAdapter response,
			 String urlLoc,
			 String browserType,
			 String browserVersion,
			 String browserPlatform,
			 String browserCompression,
             String authTokenDomain,
             boolean runningInPortal,
			 String userId,
			 int nIDDA)
	{

	this.request = request;
	this.response = response;
	this.urlLoc = urlLoc;
	this.browserType = browserType;
	this.browserVersion = browserVersion;
        this.browserPlatform = browserPlatform;
	this.browserCompression = browserCompression;
    m_strAuthTokenDomain = authTokenDomain;
    m_bRunningInPortal = runningInPortal;
	this.userId = userId;

	// Portal info is taken from the passed request once; the other constructors leave it null.
	m_portalInfo = extractPortalInfo(request);
    
	this.nIDDA = nIDDA;
    }

    public void setCacheInfo(CacheInfo cacheInfo) {
        this.cacheInfo = cacheInfo;
    }

    public CacheInfo getCacheInfo() {
        return cacheInfo;
    }


    /**
     * Retrieve request ICType
     */
    public String getICType()
    {
	// A content type in the path wins over the ICType parameter; with neither, the result is "".
	String strType = getContentType(request.getPathInfo());
	if (strType != null)
	    return (strType);
	else
	    strType = "";
	// Any exception while reading the parameter is swallowed, keeping the "" default.
	try
	    {
            String[] strarrayTypes = request.getParameterValues("ICType");
            if(strarrayTypes != null)
                strType = strarrayTypes[0];
	    }
	catch(Exception e)
	    { }
	return(strType);
    }

    public String getParameter(String name) {
	if (name == null)
	    return null;

	String[] arrParam = request.getParameterValues(name);
	if (arrParam != null && arrParam.length>0) {
	    return arrParam[0];
	}
	return null;
    }

    /**
     * Retrieve request target
     */
    public String getTarget()
    {
	String strTarget = "";
	try
	    {
            PSHttpUtil util = new PSHttpUtil();
	    // With a suffix of "3" the target is "win3"; a null suffix gives "win0", and any exception
	    // leaves "".
	    String suffix = util.getPSHomeSuffix(
                   util.getCurrpsHome(request.getPathInfo()));
		    if (suffix != null)
			    strTarget = "win" + suffix;
		    else
				strTarget = "win0";
	    }
	catch(Exception e)
	    { }

        return(strTarget);
    }

    public IPSRequestAdapter getRequestObj()
    {
        return(request);
    }

    public IPSResponseAdapter getResponseObj()
    {
        return(response);
    }

    public String getUrlLoc()
    {
        return(urlLoc);
    }

    /**
     * Retrieve request associated element number
     */
    public int getElementNum()
    {
	int nReturn = -1;
	try
	    {
            String[] strarrayElem = request.getParameterValues("ICElementNum");
            // A missing parameter and a non-numeric first value both yield -1, the latter through
            // the caught NumberFormatException.
            if(strarrayElem != null)
                nReturn = Integer.valueOf(strarrayElem[0]).intValue();
	    }
	catch(Exception e)
	    { }
	return(nReturn);
    }

    /**
     * Retrieve request associated state number
     */
    public int getStateNum()
    {
	int nReturn = -1;
	try
	    {
            // Same -1 fallback as getElementNum, for the ICStateNum parameter.
            String[] strarrayElem = request.getParameterValues("ICStateNum");
            if(strarrayElem != null)
    		    nReturn = Integer.valueOf(strarrayElem[0]).intValue();
	    }
	catch(Exception e)
	    { }
	return(nReturn);
    }

     /**
     * Retrieve browser type
     */
    public String getBrowserType()
    {
        return(browserType);
    }

    /**
     * Retrieve browser version
     */
    public String getBrowserVersion()
    {
        return(browserVersion);
    }

    public String getBrowserPlatform()
    {
        return(browserPlatform);
    }

    /**
     * Retrieve supported browser compression methods
     */
    public String getBrowserCompression()
    {
        return(browserCompression);
    }

    /** Retrieve Domain where authentication token was created. **/
    public String getAuthTokenDomain()
    {
        return(m_strAuthTokenDomain);
    }   
    
    /**Retrieve boolean to see if running in portal **/
    public boolean getRunningInPortal()
    {
        return(m_bRunningInPortal);
    }

    /** Retrieve service name associated with this request. **/
    public String getServiceName()
    {
    return m_strServiceName;
    }

    /** Set the service name associated with this request. **/
    public void setServiceName(String str)
    {
    m_strServiceName = str;
    }

    /** Find the content type from the pathInfo. Content type appears
     *  as the 4th element of the pathInfo, like
     *  /devel_win3/ICType/ICState/contenttype/ICAction/ICChunk
     */
    private String getContentType(String pathInfo) {
	if (pathInfo == null)
	    return(null);

	int count = 0;
	// StringTokenizer skips empty segments, so "/devel_win3/ICType/ICState/html/ICAction" yields
	// "html" as the fourth token; a path with fewer than four tokens returns null.
	StringTokenizer st = new StringTokenizer(pathInfo, "/");
	while (st.hasMoreTokens())
	{
	    count++;
	    if (count == 4) {
		return(st.nextToken());
	    } else {
		st.nextToken();
	    }
	}

	return(null);
    }

    public String getNewWinUrlLoc() {
        PSHttpUtil util = new PSHttpUtil();
        String psHome = util.getCurrpsHome(request.getPathInfo());
        String psHomePrefix = util.getPSHomePrefix(psHome);
        // The new home is the prefix of the current home plus "_newwin".
        String newPSHome = psHomePrefix+"_newwin";
        String newUrlLoc = "";
        int pos = 0;

        if (m_bRunningInPortal) {
            String portalURL = request.getPortalURI();
            // The result keeps the portal URI up to and including "/psp" and appends the new home
            // and a slash; if "/psp/" is not found after index 0, the result is "".
            pos = portalURL.indexOf("/psp/");
            if (pos >0) {
                newUrlLoc = portalURL.substring(0,pos+4) + newPSHome + "/";
            }
        } else {
            // The first occurrence of the current home is replaced: "/x/ps_3/main" with home
            // "ps_3" and prefix "ps" gives "/x/ps_newwin/main". A home not found after index 0
            // leaves "".
            pos = urlLoc.indexOf(psHome);
            if (pos > 0) {
                newUrlLoc = urlLoc.substring(0, pos) + newPSHome + urlLoc.substring(pos+psHome.length(), urlLoc.length());
            }
        }

        return(newUrlLoc);
    }

    public String getUserId() {
	    return(userId);
    }

     public int getNewWinNum() {
        int nReturn;
        try {
            PSHttpUtil util = new PSHttpUtil();
            String suffix = util.getPSHomeSuffix(util.getCurrpsHome(request.getPathInfo()));
            // A null suffix returns -1 directly; a non-numeric one reaches -1 through the
            // NumberFormatException handler.
            if (suffix == null)
                return(-1);
            nReturn = Integer.valueOf(suffix).intValue();
        }
        catch (NumberFormatException e) {
            nReturn = -1;
        }
       return (nReturn);
    }

    public CacheSettings getCacheSettings() {
        // Only a successful parse is cached; when no cache-control value exists, null is returned
        // and the lookup repeats on the next call.
        if (cSettings == null) {
			String cacheControlParam = getCacheControlParam();
			if (cacheControlParam == null) {
				return (null);
			}
			cSettings = CacheManager.getCacheSettingsFromHeader(cacheControlParam);
        }
  
        return(cSettings);
    }
    
	public String getCacheControlParam() {
		String[] arrCacheControl = request.getParameterValues("PSCache-Control");
		String strCacheControl = null;

		// The PSCache-Control parameter takes precedence over the header of the same name, and an
		// empty string counts as absent.
		if (arrCacheControl == null || arrCacheControl.length == 0) {
		    strCacheControl = request.getHeader("PSCache-Control");
		}
		else {
	    	strCacheControl = arrCacheControl[0];
		}

		if (strCacheControl == null || "".equals(strCacheControl)) {
	    	return(null);
		}

		return(strCacheControl);
	}

	public boolean isCachedPglt() {
		// A pagelet counts as cached only when it has a PortalCrefName parameter and a non-empty
		// cache-control value.
		if (getPgltName() == null)
			return(false);
		
		String strCacheControl = getCacheControlParam();
		if (strCacheControl == null || "".equals(strCacheControl)) {
	    	return(false);
		}

		return(true);
	}
	
    public boolean isPagelet() {
        String[] isPagelet = request.getParameterValues("PortalIsPagelet");
        // Only the first value is checked, and only the exact, case-sensitive "true" counts.
        if (isPagelet != null && isPagelet[0].equals("true")) {
            return(true);
        } else {
            return(false);
        }
    }

    public boolean isHPPagelet() {
        String[] isHPPagelet = request.getParameterValues("PortalIsHPPagelet");
        // Same first-value, exact "true" test as isPagelet, for PortalIsHPPagelet.
        if (isHPPagelet != null && isHPPagelet[0].equals("true")) {
            return(true);
        } else {
            return(false);
        }
    }

    public String getPgltName() {
        String[] pgltName = request.getParameterValues("PortalCrefName");
        if (pgltName != null ) {
            return(pgltName[0]);
        } else {
            return(null);
        }
    }

    public String getPortalServletURI() {
        String[] portalServletURI = request.getParameterValues("PortalServletURI");
        if (portalServletURI != null ) {
            return(portalServletURI[0]);
        } else {
            return(null);
        }
    }

    public boolean isPersonalized() {
        String[] isPersonalized = request.getParameterValues("PortalIsPersonalized");
        // Same exact "true" test, for PortalIsPersonalized.
        if (isPersonalized != null && isPersonalized[0].equals("true")) {
            return(true);
        } else {
            return(false);
        }
    }

	private PortalInfo extractPortalInfo(IPSRequestAdapter request) {
		String strName = null;
		String strHost = null;
		
	    // For both name and host, a header wins over a parameter; both must be found, otherwise
	    // there is no portal info.
	    strName = request.getHeader("PortalRegistryName");
		if (strName == null) {
	    	String[] values = request.getParameterValues("PortalRegistryName");
	    	if (values != null) {
				strName = values[0];
	    	}
		}

		strHost = request.getHeader("PortalHostNode");
	    if (strHost == null) {
			String[] values = request.getParameterValues("PortalHostNode");
			if (values != null) {
				strHost = values[0];
			}
	    }

		if (strName != null && strHost != null) {
	    	return new PortalInfo(strName, strHost);
		}
		return (null);
	}

	public PortalInfo getPortalInfo() {
		return(m_portalInfo);
	}

	/**
	 * The nIDDA value passed to the full constructor, or 0 from the other constructors.
	 */
	public int getIDDASetting() {
		return(nIDDA);
	}

}
