/*
 * Signs users on to a servlet front end and ends their sessions again, keeping each user's state
 * in a Properties object stored in the HttpSession under sessionPropName. setSessionConfig fills
 * that object from a static configuration cache, which initConfiguration must build first.
 * authenticate takes credentials from request parameters, headers, the PS_TOKEN cookie or a
 * configured default user, connects a JBEntry to the application server, and on success sets
 * cookies, language, timeouts and roles. CleanUp handles logout, expiry and exception pages by
 * disconnecting the JBEntry, clearing cookies and possibly invalidating the session. verifySession
 * and onSwitchUser compare the request's auth token with the token held by the server-side
 * NetSession.
 */
package psft.pt8.auth;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.api.IPSPerfContexts;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.api.IPSPerfTransInst;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.security.cert.X509Certificate;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import psft.pt8.adapter.CPSHttpRequest;
import psft.pt8.adapter.IPSReadCookieAdapter;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.adapter.PSHttpServletResponse;
import psft.pt8.gen.PsftSwitchUserException;
import psft.pt8.io.PSDataInputStream;
import psft.pt8.jb.ErrorItem;
import psft.pt8.jb.JBEntry;
import psft.pt8.jb.JBResult;
import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.RecvBuf;
import psft.pt8.util.Escaper;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.PIAContext;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PSAuthToken;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.PSProperties;
import psft.pt8.util.PSSessionProp;
import psft.pt8.ws.Browscap;

import weblogic.security.X509;

/**
 * PSAuthenticator java class to verify that session variables are set up or valid.
 * Get Java Bridge object if required
 * 
 */
public class PSAuthenticator implements Serializable{
	static final boolean DEBUG = false;
	/**
	 * Suffix joined to a site prefix and "_" to form the cache key of a site's configuration, e.g.
	 * prefix "ps" gives the key "ps_config_prop" in setSessionConfig.
	 */
	static final String CONFIG_PROP_SUFFIX = "config_prop";
	/**
	 * Suffix for the per-site tools properties key; getToolsProperties("/ps") strips the slash and
	 * looks up "ps_pstools__prop".
	 */
	static final String  PSTOOLS_PROP_SUFFIX = "pstools__prop";
	/**
	 * Receives every "SwitchUser:" message, including token summaries from SetCookie,
	 * DeleteCookie, CleanUp, verifySession and onSwitchUser.
	 */
	private static final Logger logger = Logger.getLogger(PSAuthenticator.class.getName());
	
	
	/**
	 * Overwritten from the "appServer" setting on every authenticate call and passed to
	 * jb.connect, so it always holds the last configured value.
	 */
	private String appServer = null;
	private String signonPage = null;
	private String signonErrorPage = null;
	private String defaultUSERID = "PTDMO";
	private String defaultPWD = "PTDMO";
	private String helpURL = "";
	private String urlLoc;
	private String defaultLanguageCode = null;
	private String servletLoc="";
	
	Properties textProp = new Properties();
	private String sessionPropName = "";
	private String port="";
	/**
	 * Helper for configuration lookups, cookie access and page output; each instance has its own,
	 * while the static methods use the PSHttpUtil statics.
	 */
	private PSHttpUtil psHttpUtil = new PSHttpUtil();
	private String exceptionPage = "expire.html";
	private String logoutPage = "signon.html";
	private String m_UserExtendedAuth = "";
	
	/**
	 * Read lazily from the "mutualAuth" setting by authenticate or setClientDN; once non-null it
	 * is kept for the life of this instance and never read again.
	 */
	private String mutualAuth = null;

	/**
	 * Holds the "options" setting parsed in authenticate; getTracePIA starts from these bits, so
	 * the last authenticate call determines the base PIA trace flags.
	 */
	private int piaOptions;
	
	/**
	 * Cookie carrying the auth token; written by SetCookie, cleared by DeleteCookie and read by
	 * AuthCookieInRequest and getAuthTokenFromRequest.
	 */
	public static final String m_AuthCookieName = "PS_TOKEN";   
    public static final String m_ExpirePageCookieName = "ExpirePage";
    public static final String m_SignOnDefaultCookieName = "SignOnDefault";
    public static final String m_AuthExpireCookieName = "PS_TOKENEXPIRE";
    public static final String m_LoginListCookieName = "PS_LOGINLIST";
    
    /**
     * The array order matters: checkForDuplicateCookies keeps one found flag per index of this
     * array.
     */
    public static final String[] toolsCookieNames = { m_SignOnDefaultCookieName, m_ExpirePageCookieName, m_AuthCookieName, m_AuthExpireCookieName, m_LoginListCookieName };  
	
	/**
	 * Response header names set to "true" when the reply is the signon page or the exception page.
	 */
	public static final String RESPONDINGWITHSIGNONPAGE = "RespondingWithSignonPage";	
	public static final String RESPONDINGWITHEXCEPTIONPAGE = "RespondingWithExceptionPage";
	
	public static final String PERMLISTS = "PERMLISTS";
	/**
	 * HttpSession attribute under which authenticate stores the user's role list after a
	 * successful connect.
	 */
	public static final String ROLES = "ROLES";
	
	/**
	 * Server description passed to authenticate; it is stored here on each call.
	 */
	private String serverinfo = "";
	
	/**
	 * When false, authenticate disconnects the JBEntry and removes it from the session properties
	 * right after a successful sign-on.
	 */
	private boolean m_bRemainConnected = false;
	
	// Configuration and Properties related method
	
	private static String CONFIGURED = "configured";
	/**
	 * Shared by every instance and created once by initConfiguration; while null, setSessionConfig
	 * fails and getToolsProperties returns null.
	 */
	private static PSCacheHashTable psCacheHashTable = null;


	/**
	 * Stores the flag as a Boolean session attribute and does nothing without a session; CleanUp
	 * reads it back to decide whether to clear cookies and invalidate the session.
	 */
	public void setLogoutControl(PSHttpServletRequest request, boolean logoutControl)
	{
		HttpSession session = request.getSession(false);
		if(session != null)
			session.setAttribute("logoutControl", new Boolean (logoutControl));
			
	}

	/**
	 * Returns false when there is no session or no flag; an IllegalStateException from an already
	 * invalidated session also yields false.
	 */
	public boolean getLogoutControl(PSHttpServletRequest request)
	{
		boolean bRet = false;
		HttpSession session = request.getSession(false);
		try
		{
			if((session != null) && (session.getAttribute("logoutControl") != null))
			{
				bRet = ((Boolean)session.getAttribute("logoutControl")).booleanValue();
			}
				
			return bRet;
		}
		catch(IllegalStateException e)
		{
			return false;
		}
	}

	/**
	 * bRemainConnected controls whether the application server connection outlives the sign-on;
	 * sessionPropName is the HttpSession attribute that holds the per-user Properties.
	 */
	public PSAuthenticator(boolean bRemainConnected, String sessionPropName)
	{
		m_bRemainConnected = bRemainConnected;
		this.sessionPropName = sessionPropName;
	}
	

	/**
	 * Plain substring test on the raw query string, so "disconnect=y" anywhere in it counts, also
	 * inside a longer parameter such as "disconnect=yes".
	 */
	public boolean disconnectRequested( PSHttpServletRequest request)
	{
		boolean bRetval = false;
		String queryString = request.getQueryString();
		
		if( (queryString != null) && (queryString.indexOf("disconnect=y") != -1))
			bRetval = true;		
		return bRetval;
	}

	
	// Checks that the session cookie came back with the request
	public boolean checkCookie(
		PSHttpServletRequest request,
		PSHttpServletResponse response,
		String queryString,
		String defaultContentType,
		String servletFullLoc,
		String cookiesrequiredPage,
		Properties sessionProp
		)throws IOException
		{

		// A disconnect request on a servlet path containing "psc" skips the cookie check.
		if (disconnectRequested(request)&& request.getServletPath().indexOf("psc") != -1 )
		{
			return true;
		}
		
		// With none of the three logged-in flags set there is no session cookie to expect yet; a
		// null sessionProp falls through to the checks below.
		if (sessionProp != null && sessionProp.getProperty("loggedin") == null 
		&& sessionProp.getProperty("iclientloggedin") == null && sessionProp.getProperty("authservletloggedin") == null )
		{
				// not signed in yet, nothing to check
				return true;
		}
		
		// A missing cookie name is logged and treated as a pass rather than blocking the request.
		String strSessionCookieName = 
                	psHttpUtil.getFieldValue(sessionProp,"portalServletSessionCookieName");
                if (strSessionCookieName == null)
                {
			System.out.println("ERROR in PSAuthenticator.authenticate(): configured SessionCookieName = null");
			return true;
		}
		
		// If cmd=login or not text/html there is nothing to check
	       if (((queryString==null) || (queryString.indexOf("cmd=login") == -1)) && defaultContentType.equalsIgnoreCase("text/html")) 
	       {
		  	// The check runs only for text/html requests that are not an explicit login; the code
		  	// below runs only when the session cookie is missing.
		  	if (psHttpUtil.getCookie(request, strSessionCookieName)==null)
		  	{
				//  load cookiesrequired_page and return false
				String byPassSignOn = psHttpUtil.getFieldValue(sessionProp, "byPassSignOn");
				// checkGetPost decides both whether a one-time redirect is tried and, below,
				// whether a bypassed signon may continue without the cookie.
				boolean bPostRequest = psHttpUtil.checkGetPost(request);
				
				if( !bPostRequest ) 
				{
					// The redirect appends "&" to the query; when the browser comes back the query
					// ends with "&", so this branch is not taken a second time and no redirect
					// loop can start.
					if (queryString == null || !queryString.endsWith("&")) 
					{    
						// Redirect once with a trailing "&" so the cookie can come back
						String pathInfo = request.getPathInfo();
						
						String psHome = PSHttpUtil.getCurrpsHome(request);
						// Site stripping example: pathInfo "/s1/a/b" with psHome "/s1" finds pos
						// 0, the next slash at 3, and keeps "a/b", so the redirect becomes
						// servletFullLoc + "a/b?&".
						if ( (pathInfo != null) && !pathInfo.equalsIgnoreCase(psHome) )
						{
							// Take the site part out of the pathInfo
							int pos = pathInfo.indexOf(psHome);
									
							if (pos != -1)
							{
								int posSlash = pathInfo.indexOf("/",pos+1); 
								if (posSlash != -1)
									 pathInfo = pathInfo.substring(posSlash+1);
								else 
									 pathInfo = "";
							}
						}
						
						// A missing query gives "?&"; otherwise the query is kept and "&"
						// appended, e.g. "cmd=x" becomes "?cmd=x&".
						if(queryString == null) 
							 response.sendRedirect(servletFullLoc +
							 pathInfo+"?&");
						else 
							 response.sendRedirect(servletFullLoc + 
							 pathInfo +"?"+
							 queryString+"&");

						// Arms checkForDuplicateCookies for the next request; that method runs
						// only while this flag is present and removes it afterwards.
						if (sessionProp != null)
							sessionProp.put("dupCookieCheck", "needed");
						
						// The redirect has already been sent, so the caller must stop processing
						// this request.
						return false;  // after redirect, you must quit servlet
					}
				}

				// The cookies-required page is shown unless bypass signon is "true", checkGetPost
				// returned true and the query does not end in "&"; byPassSignOn must be configured
				// because it is dereferenced here.
				if ( !(byPassSignOn.equalsIgnoreCase("true") && bPostRequest 
				&&((queryString == null) || (!(queryString.endsWith("&")))) )
				)
				{
					psHttpUtil.readFile(sessionProp, request, response, cookiesrequiredPage);
					return false;
				}

		  	}	
	       }
	       
	       // Reached when the cookie is present or no check applied.
	       return true;
	}

	// Authenticates the user for a particular site. Returns false when a
	// page has already been written to the response instead.
	public boolean authenticate(
		PSHttpServletRequest request,
		PSHttpServletResponse response,
		String serverinfo,
		boolean bDirectLink,
		boolean bLogin,
		boolean checkSessionCookie
		) throws IOException, ServletException
		{
	    	// The perf objects stay null when no perf tracking is configured; the finally block
	    	// only stops a transaction instance that was actually started.
	    	IPSPerf			 perf = null;
	    	IPSPerfTrans     perfTrans = null;
	    	IPSPerfTransInst perfTransInst = null;

	    	IPSPerfContexts	ctx = null;
	    	IPSPerfParams	params = null;
	    	
	    	String sExtraData = "";
	    	long startTime = System.currentTimeMillis();
	    	// Stays 3 on every failure path and becomes 1 just before the successful return, so
	    	// the finally block reports the outcome of the attempt.
	    	int status = 3; // perf status unless the login succeeds
				
		this.serverinfo = serverinfo;
		
		HttpSession session = request.getSession(false);
		boolean bDisplayError = true;

		// Without a session there is nothing to authenticate against; onLogout sends the logout
		// page and the caller gets false.
		if (session == null)
		{
			onLogout(request, response);
			return false;
		}	
			
		// The rest of the method expects these properties to exist; it writes to them from the
		// first step on.
		Properties sessionProp =
			(Properties) session.getAttribute(sessionPropName);

		// The session inactivity interval is shortened in finally unless this succeeds
		boolean ret = false;
		
		try
		{	
			// Performance tracking
			perf = PIAPerfUtil.getPSPerf(request, sessionProp );
			
			// Perf context 0 holds the session id and context 1 the client IP; params 0 and 1
			// start at 0 and are set to 1 later when the default user or a token-derived id is
			// used.
			if ( perf != null )
			{
				perfTrans = perf.newTransaction(1, 113, 20);				
				
				params = perfTrans.newParams();
				ctx = perfTrans.newContexts();

				PIAPerfEnv env = PIAPerfUtil.getPSPerfEnv(request, sessionProp);

				// Populating contexts
				ctx.set(0, 3, request.getSession(false).getId());
				ctx.set(1, 2, env.getClientIP());

				// create new transaction instance and start it
				perfTransInst = perfTrans.start(startTime, 0, null, ctx, sExtraData);
				
				params.setNumeric(1, 0L);
				params.setNumeric(0, 0L);

			}
			
			// The SignOnDefault cookie carries the URL-encoded user id written by SetUserIDCookie,
			// e.g. "USER%201" becomes "USER 1"; a missing cookie leaves USERID empty.
			String sVal = psHttpUtil.getCookieValue(request, m_SignOnDefaultCookieName);
			if ( sVal == null) sVal = "";
		
			sessionProp.put("USERID", URLDecoder.decode( sVal, "UTF-8") );			

			// Any connection left from an earlier request is closed and replaced, so every attempt
			// starts with a fresh JBEntry stored in the session properties.
			JBEntry jb = (JBEntry) sessionProp.get("JBridge");

			if (jb != null)
			{
				jb.disconnect();
			}
			jb = new JBEntry();
			sessionProp.put("JBridge", jb);

			String  opid = null;
			String	pwd = null;
                	
                	String languageCd = request.getParameter("languageCd");		
                	
			// bDisplayError turns false when the request switches language against the stored one,
			// or when no language is requested and none is stored, so re-showing the signon page
			// in those cases does not show the failed-signon error.
			if ( (languageCd != null) && (languageCd.length() > 0) )
			{		
				
				if ( ( sessionProp.getProperty("languageCd") != null ) &&
					(!languageCd.equalsIgnoreCase(sessionProp.getProperty("languageCd"))) )
				{
					bDisplayError = false;
				}
			}	
			else if ( sessionProp.get("languageCd") == null)
			{
				bDisplayError = false;
			}
			
			
			// Configuration is refreshed on every call; false means a page or message has already
			// been written or the cache is not loaded.
			if (!setSessionConfig(request,response))
				return false;

			appServer = psHttpUtil.getFieldValue(sessionProp,"appServer");
			String defaultContentType =
				psHttpUtil.getFieldValue(sessionProp, "defaultContentType");

			String byPassSignOn =
				psHttpUtil.getFieldValue(sessionProp, "byPassSignOn");
			
			String OverridenDefaultSignon = 
					psHttpUtil.getFieldValue(sessionProp, "noDefaultSignonForWorkflow");

			String SSLRequired =
				psHttpUtil.getFieldValue(sessionProp, "SSLRequired");
		
			// Only the first call on this instance reads the setting; later calls keep the cached
			// value.
			if (mutualAuth == null)
			{
				mutualAuth =
					psHttpUtil.getFieldValue(sessionProp, "mutualAuth");
			}

			String disableSingleSignon =
				psHttpUtil.getFieldValue(sessionProp, "disableSingleSignon");
				
			defaultContentType =					
				psHttpUtil.getFieldValue(sessionProp, "defaultContentType");

			String cookiesrequiredPage =
				psHttpUtil.getFieldValue(sessionProp, "cookiesrequired_page");

			String defaultUSERID =
				psHttpUtil.getFieldValue(sessionProp, "defaultUSERID");
	
			String defaultPWD =
				psHttpUtil.getFieldValue(sessionProp, "defaultPWD");	

			psHttpUtil.getFieldValue(sessionProp, "helpURL");				
		
			String signonPage =
				psHttpUtil.getFieldValue(sessionProp, "signon_page");

			// Any "signon" in the configured page name becomes "signin", e.g. "signon.html" is
			// served as "signin.html".
			if (signonPage.indexOf("signon.") != -1)
			{
				signonPage = signonPage.replaceAll("signon", "signin");
			}

			String signontracePage =
				psHttpUtil.getFieldValue(sessionProp, "signontrace_page");			

			String signonErrorPage =
				psHttpUtil.getFieldValue(sessionProp, "signonError_page");			

			String sslrequiredPage = 
				psHttpUtil.getFieldValue(sessionProp, "sslrequired_page");
				
			String enableDebugDumpFile = psHttpUtil.getFieldValue(sessionProp, "enableDebugDumpFile");
		
		String IDDA = psHttpUtil.getFieldValue(sessionProp, "IDDA");
		int nIDDA = 0;
		
		// IDDA must be numeric when set; a value above 0 turns on the extra IDDA logging further
		// down.
		if (IDDA != null)
			nIDDA = Integer.valueOf(IDDA).intValue();
				
				// Stored on the instance so getTracePIA, called during jb.connect, starts from
				// these bits.
				String tmpOpt = psHttpUtil.getFieldValue(sessionProp, "options");				
				if (tmpOpt != null)
					piaOptions = Integer.valueOf(tmpOpt).intValue();

                // Used only by checkCookie to build its redirect URL.
                String servletFullLoc =psHttpUtil.getServletFullLoc(request, sessionProp);

				boolean bFoundSSCookie = false;
	
				// Both response and request get the configured content type before any page is
				// written.
				response.setContentType(defaultContentType);

				request.setDefaultContentType(defaultContentType);
				
				// only a site reached through the AuthTokenDomain can log in
				String atd =
				psHttpUtil.getFieldValue(sessionProp, "AuthTokenDomain");
				// The lowercased server name must end with the configured AuthTokenDomain, e.g.
				// host "Web1.Abc.net" passes for ".abc.net" while "web1.other.org" gets the
				// cookies-required page.
				if( atd != null && atd.length() > 0  &&
				!request.getServerName().toLowerCase().endsWith(atd))
				{
				    	psHttpUtil.readFile(sessionProp, request, response, cookiesrequiredPage);
					return false;
				}
				
				boolean bTrace = false;
				
				// trace=y only changes which page is shown when credentials are incomplete; the
				// trace page replaces the normal signon page.
				if (request.getParameter("trace") != null && request.getParameter("trace").equalsIgnoreCase("y"))
				{
					bTrace = true;
				}
				
				String queryString = request.getQueryString();
				
				
				// Form parameters are taken only when checkGetPost returns true; browserType and
				// browserPlatform must have been stored by setSessionConfig.
				if (psHttpUtil.checkGetPost(request))
				{
					
					
					String browserType = sessionProp.getProperty("browserType");
					String browserPlatform = sessionProp.getProperty("browserPlatform");
					
					// For this browser type on a platform containing "MAC", posted credentials are
					// used only when the query holds cmd=login.
					if( browserType.equalsIgnoreCase("IE") &&  browserPlatform.indexOf("MAC") != -1) {

						// IE on Mac: the posted credentials are only taken on an explicit login
						if ( queryString != null && queryString.indexOf("cmd=login") != -1 ) {
							opid = request.getParameter("userid");
							pwd = request.getParameter("pwd");
						}

					}
					else {
						opid = request.getParameter("userid");
						pwd = request.getParameter("pwd");
					}
					
				}	
				
				// Headers are the fallback source, used only when no user id parameter was taken;
				// the password then also comes from a header.
				if ( opid == null )
				{ 
					opid = request.getHeader("userid");
					pwd = request.getHeader("pwd");
				}
				
				// checkCookie may have redirected or written the cookies-required page, in which
				// case nothing more may be written.
				if (checkSessionCookie)
				{
					if (checkCookie(request, response, queryString, defaultContentType, servletFullLoc, cookiesrequiredPage,sessionProp) == false)
							return false;
				}
				
				// capture the user id in the perf log
				if (params != null) params.setString(6, opid == null? "" : opid);
	
	          	// Set when the configured default user fills in for a missing user id.
	          	boolean bByPassingSignon = false;	  // track if we used the default user
					boolean bWorkflowURL = false;
					String cType = PSHttpUtil.getContentType(request.getPathInfo());
					// A path whose content type is "w" is a workflow URL.
					if( cType != null && cType.equalsIgnoreCase( "w") )
					{
						bWorkflowURL = true;
					}
					// set byPassSignOn to false if request is Workflow and a setting is made in config_prop
					if (OverridenDefaultSignon != null && OverridenDefaultSignon.equalsIgnoreCase ( "true"))
					{
						// With noDefaultSignonForWorkflow set to "true", workflow URLs never sign
						// on as the default user and always fall through to the signon page when
						// credentials are missing.
						if (bWorkflowURL)
						{
							byPassSignOn = "false";
						}
					}
					// Order for a missing user id: an explicit cmd=login keeps it missing and
					// suppresses the error; otherwise a valid PS_TOKEN cookie (with single signon
					// enabled) gives "" and marks cookie mode; otherwise the default user is used
					// when bypass is on.
					if (opid == null) 
					{
						if ( ( queryString != null ) && (queryString.indexOf("cmd=login") != -1 ) )
						{
							bDisplayError = false;
						}
						else if (!disableSingleSignon.equalsIgnoreCase("true") 
							&& AuthCookieInRequest(request, response))
						{
							bFoundSSCookie = true;
							opid = "";   
						}
						else
						{
							// Perf param 0 set to 1 records that the default user signed on.
							if( byPassSignOn.equalsIgnoreCase("true") )
							{
								opid = defaultUSERID;
								bByPassingSignon = true;
								if (params != null)
								{
									params.setNumeric(0, 1L);
									params.setString(6, opid == null? "" : opid);
								}
							}
						}
					}
	
					// The password follows the same order, with "" for cookie mode and defaultPWD
					// when bypass is on.
					if (pwd == null)
					{
						if ( ( queryString != null ) && (queryString.indexOf("cmd=login") != -1 ) )
						{
							bDisplayError = false;
						}
						else if (!disableSingleSignon.equalsIgnoreCase("true") 
							&& AuthCookieInRequest(request, response)) 
						{
							bFoundSSCookie = true;
							pwd = "";
						}
						else
						{
							if( byPassSignOn.equalsIgnoreCase("true") ) 
								pwd = defaultPWD;
						}
					}

					// Connection is attempted with a valid auth cookie or with a non-empty id and
					// a password of 1 to 32 characters; e.g. a 33-character password goes to the
					// signon page with error 105.
					if ( bFoundSSCookie || (opid != null
						&& opid.length() != 0
						&& pwd != null 
						&& pwd.length() != 0   
						&& pwd.length() <= 32) ) 
					{
						// SSL check has to happen before connecting
						if (SSLRequired.equalsIgnoreCase( "true" ) && !sessionProp.getProperty("scheme").equalsIgnoreCase("https")  )
						{
						    	// SSLRequired stops a plain-http connection before any credentials
						    	// reach the application server; the stored scheme comes from
						    	// setSessionConfig.
						    	psHttpUtil.readFile(sessionProp, request, response, sslrequiredPage);
							return false;
						}
							
							// "-1" is sent to the application server unless a timezoneOffset
							// parameter comes with a request for which checkGetPost returns true;
							// an offset that filters to empty is recorded as "-1" in the session
							// properties.
							String timezoneOffset ="-1";
							
							if (psHttpUtil.checkGetPost(request) && request.getParameter("timezoneOffset") != null)
							{
								timezoneOffset = psHttpUtil.filterNonAlphaNumChar( request.getParameter("timezoneOffset") );
								if ( timezoneOffset.equalsIgnoreCase("") )
									sessionProp.put("timezoneOffset","-1");
								else
									sessionProp.put("timezoneOffset",psHttpUtil.filterNonAlphaNumChar(request.getParameter("timezoneOffset") ));
							}
							
							
							String error = "";
							
				boolean bEnableDebugDumpFile = false;
				if (enableDebugDumpFile != null && enableDebugDumpFile.equalsIgnoreCase("true"))
				{
					bEnableDebugDumpFile =true;
				}
							try
							{
								jb.setTimezoneOffset(timezoneOffset);


								// The wrapper reads cookies through the PS_TOKEN name with no
								// custom headers; requestInfo is used both to read the token and
								// by jb.connect.
								String[] customHeaders=null;
								CPSHttpRequest requestWrapper = new CPSHttpRequest(request,false,customHeaders,"PS_TOKEN");
								ICRequestInfo requestInfo = new ICRequestInfo(requestWrapper); 						

								
								// The remote address stands in when the remote host name is null
								// or empty.
								String clientName = request.getRemoteHost();
								if (clientName == null || clientName.length()==0)
									clientName = request.getRemoteAddr();
								
								// The host name is sent to the app server
								String psWebServerName = request.getServerName();
								
								// With IDDA logging on, a POST that relies only on the auth cookie
								// and brings no user id is logged.
								if (nIDDA > 0)
								{
									if ( ( request.getMethod().equalsIgnoreCase("post")) 
										&&(AuthCookieInRequest(request , response))
										&&((opid==null)||(opid.length()==0)) )
										psHttpUtil.doIDDALogging("PSAuthenticateor.authenticate.POST", "Auth token Found. Single SignOn on a post. Bad!",null, request, sessionProp);
								}	

								// In cookie mode the user id comes out of the token itself; with
								// no token the id stays "" and is sent as such.
								if( opid == null || opid.length() == 0 ) // We are in the pure cookie mode
								{
									String sAuthToken;
									sAuthToken = getAuthTokenFromRequest(requestInfo); 
									
									if (!(sAuthToken == null || sAuthToken.length() == 0)) 
									{
										// getIdFromTokenValue returns null when nothing inflates
										// and throws on malformed data, which the catch below
										// turns into the signon error page; perf param 1 set to 1
										// records a token-derived id.
										opid = getIdFromTokenValue(sAuthToken);
										if (params != null)
										{
											params.setString(6, opid);
											params.setNumeric(1, 1L);
										}
									}
								
								}
								
								

								// The four trace masks are built from request parameters by
								// getTraceSQL, getTracePC, getTracePPR and getTracePIA.
								JBResult result = jb.connect(appServer, opid, pwd, request.getHeader("accept-language"), clientName, psWebServerName, getTraceSQL(request),getTracePC(request), getTracePPR(request), getTracePIA(request), requestInfo, bEnableDebugDumpFile, PIAPerfUtil.getPSPerf( request, sessionProp ), PIAPerfUtil.getPSPerfEnv( request, sessionProp ) );
								 
								if (!result.getSucceeded())
								{
									// Only the text of the last error item is kept; with no items
									// the error stays "".
									ErrorItem[] errorItems = result.getErrorItems();
									int nItemCount = errorItems.length;
									for (int i=0; i < nItemCount; i++)
									{
										error = errorItems[i].getText();
									}
	
									// Known failure texts map to configured messages: text
									// starting "DOWN" gives message 115, the other two give 105.
									if ( ( error.equals("LOGON_FAILED") ) ||
									     ( error.equals("Application Server last connected ") ) ||
									     ( error.startsWith("DOWN") ) )
									{
										if ( ( error.substring(0,4)).equalsIgnoreCase("DOWN") )
										{
											error =
												psHttpUtil.getError(sessionProp, session, "115");
										}
										else
										{
											error =
												psHttpUtil.getError(sessionProp, session, "105");					
										}		
									}
									else
									{
										// For other texts, WML content or an invalid user id gives
										// 105; language and disabled texts are then tested on the
										// possibly replaced text and give 108 and 109.
										if ( (defaultContentType != null && defaultContentType.indexOf("wml") != -1) ||
											(error.indexOf("an Invalid User ID") != -1 ))
										{
											error =
												psHttpUtil.getError(sessionProp, session, "105");								
										}
										
										if ( error.indexOf("language you have selected is not enabled") != -1)
										{
											error =
											psHttpUtil.getError(sessionProp, session, "108");							
										}
										
										if (error.indexOf("has been disabled.") != -1)
										{  
											error =
											psHttpUtil.getError(sessionProp, session, "109");							
										}
									}
									// On failure the connection is closed and dropped, USERID
									// cleared, the SignOnDefault cookie blanked, and the signon
									// error page returned.
									sessionProp.put("error", error);
								
									jb.disconnect();
									sessionProp.remove("JBridge");
									//Resets the user id
									sessionProp.put("USERID","");
									//Remove the user id cookie from browser if any
									SetUserIDCookie(request,response,true);
									setSignonResponseHeader(response);
			    						psHttpUtil.readFile(sessionProp, request, response, signonErrorPage);
									return false;
								}
							
							// Get operator id from jb.connect
							String opIdPostAuth =
								(jb.getSession() != null) ? jb.getSession().getOprId() : null;

							// The id accepted by the application server replaces USERID; in cookie
							// mode this is the only place the real id is recorded.
							if ( opIdPostAuth != null )
								sessionProp.put("USERID", opIdPostAuth);							
							
							if (nIDDA > 0)
						        psHttpUtil.doIDDALogging("PSAuthenticateor.authenticate", opIdPostAuth + " authenticated!", null, request, sessionProp);				
								
							// CLIENTIP is read back by CleanUp for the session-end perf record.
							sessionProp.put(
								"CLIENTIP",
								(request.getRemoteAddr() != null) ? request.getRemoteAddr() : "");
					
							// Reset the timeout cookie, e.g. when the user id changes without closing the browser
							SetAuthExpireCookie(request, response, false);
							// After a successful sign-on the auth expire cookie is stamped with
							// the current time and this site is put first in the login list
							// cookie.
							SetLoginListCookieValue(request, response, false);
						      
							//Setting USERID@address plus site in the http session
                            String sessionMonInfo = null;

                            if ((sessionMonInfo = (String) sessionProp.get("USERID")) == null)
                                sessionMonInfo = "UnknownUser";

                            if (request.getRemoteAddr() != null) 
                            {
                               sessionMonInfo = sessionMonInfo + "@" + request.getRemoteAddr(); 
                            }
                            else
                                 sessionMonInfo = sessionMonInfo + "@" + "UnknownWorkstation";
                               
                            if (PSHttpUtil.getCurrpsHome(request) != null) 
                            { 
                                sessionMonInfo = sessionMonInfo + PSHttpUtil.getCurrpsHome(request);
                            }
                            else 
                                sessionMonInfo = sessionMonInfo + "UnknownSite";
                                
                            session.setAttribute("USERID", sessionMonInfo);
                            sessionMonInfo = null;
                            
                            // The portal name from the path is stored with a trailing "/", or ""
                            // when there is none.
                            if (PSHttpUtil.getPortalName(request.getPathInfo()) != null) {
                                sessionProp.put("startPortalName", PSHttpUtil.getPortalName(request.getPathInfo()) + "/");
                            } else {
                                sessionProp.put("startPortalName", "");
                            }
                            
							// The auth token cookie is written only with single signon enabled and
							// not on a disconnect request.
							if ( !disconnectRequested( request ) && !disableSingleSignon.equalsIgnoreCase("true")) 
							{
								SetCookie(request,response, jb.getAuthToken(), false);
							}
							SetUserIDCookie(request,response, false);
								
							// ENG leaves lan and lanDir empty; any other code, e.g. "FRA", gives
							// languageCd "FRA", lan "_FRA" and lanDir "FRA/".
							if ( jb.getLanguageCd().equalsIgnoreCase("ENG") ) 
							{
								sessionProp.put("lan", "");
								sessionProp.put("lanDir", "");
							}
							else
							{	
								sessionProp.put( "languageCd", jb.getLanguageCd() );
								sessionProp.put("lan", "_" + jb.getLanguageCd());  
								sessionProp.put("lanDir", jb.getLanguageCd() + "/"); 
							}
	
							String sessionTraceLink = sessionProp.getProperty( "traceLink" );
							
							
							// The trace link is rebuilt only when tracing was enabled at
							// configuration time, so it carries the language chosen by the
							// application server.
							if( sessionTraceLink != null && !sessionTraceLink.equalsIgnoreCase("")) {
								String traceLink = "<%=135%><a " +  
								"href='<%=servletLoc%>?cmd=login&trace=y&"+
								"languageCd=" + sessionProp.getProperty("languageCd")+ "'>"+ "<%=136%>"+ "</a>";
								sessionProp.put("traceLink", traceLink );
								sessionProp.put("traceLink",psHttpUtil.sessionValueFilter(sessionProp, session, sessionProp.getProperty( "traceLink")));
							}

							// Text properties are loaded after the final language is known.
							psHttpUtil.loadTextProp (sessionProp, session);								

							// pwdDaysLeft is recorded as "0" when the server reports zero or fewer
							// days.
							if (jb.isPwdExpired())
								sessionProp.put("pwdExpired", "true");
							else
								sessionProp.put("pwdExpired",  "false");
							if (jb.getPwdDaysLeft() > 0)
								sessionProp.put("pwdDaysLeft", Integer.toString(jb.getPwdDaysLeft()));
							else		          	
								sessionProp.put("pwdDaysLeft", "0");

							sessionProp.put("resultDoc", jb.getResultDoc());

							// public user = signed on with the configured default user
							boolean isPublicUser = false;
							// Public user means bypass is on, the default user was used and the
							// application server accepted that same id.
							if (byPassSignOn.equalsIgnoreCase("true") && opid != null && opid.equals(defaultUSERID)
								&& opIdPostAuth != null && opIdPostAuth.equals(opid))
							{
								isPublicUser = true;
							}
							// Timeouts are set only after pwd and language data are in place and
							// before the connection may be dropped below.
							setUserTimeouts(sessionProp, session, jb, isPublicUser);

							NetSession _sess = jb.getSession();

							//Put the role list in the session
								LoginInfo _info = _sess.getLoginInfo();
								// The session attribute ROLES gets the role list from the
								// connected session's login info.
								session.setAttribute(ROLES,_info.getUserRoles()); 

							// Only the values "true" and "false" change the switch-user logout
							// setting; anything else leaves the NetSession default.
							String sEnableLogOut = psHttpUtil.getFieldValue(sessionProp, "enableSwitchUserLogOut");
							if (sEnableLogOut != null)
							{
								if (sEnableLogOut.equalsIgnoreCase("true"))
									_sess.setEnableSwitchUserLogOut(true);
								else if (sEnableLogOut.equalsIgnoreCase("false"))
									_sess.setEnableSwitchUserLogOut(false);
							}

							// Without remain-connected the connection is closed here; the returned
							// values were already copied into the session properties.
							if ( !m_bRemainConnected )
							{
								sessionProp.remove("JBridge");
								jb.disconnect();
								jb = null;
							}
                            
                            // reset session idle timeout
                            Date lastAccess = new Date();
							// isSessionExpired measures idle time from this timestamp.
							sessionProp.put("lastAccess",lastAccess);

							// ret true keeps the finally block from shortening the session
							// interval.
							status = 1;
							perfSessionStart(request, sessionProp, opIdPostAuth);
							ret=true;
							return true;
						}
						catch (Exception e)
						{							
							// Any exception from connect onward shows the signon error page with
							// the exception text as error.
							e.printStackTrace();
							error = e.toString();
	
							sessionProp.put("error", error);
							jb.disconnect();
							
							setSignonResponseHeader(response);
		    					psHttpUtil.readFile(sessionProp, request, response, signonErrorPage);
		  
		  					return false;
	
						}  
					} 
					else 
					{
						// Incomplete credentials: the signon page is rendered with filtered trace
						// link and loaded texts.
						sessionProp.put("traceLink",psHttpUtil.sessionValueFilter(sessionProp, session, sessionProp.getProperty( "traceLink")));
						
                        psHttpUtil.loadTextProp (sessionProp, session);     

						// Stale auth cookies are cleared so the next request does not retry single
						// signon with them.
						if( ! disableSingleSignon.equalsIgnoreCase("true"))
						{
							DeleteCookie(request, response);
						}						
						// Message 106 appears only for non-direct links when bDisplayError is
						// still true; otherwise the error is cleared.
						if ( !bDirectLink && bDisplayError )
							sessionProp.put("error", psHttpUtil.getError(sessionProp, session, "106"));
						else
							sessionProp.put("error", "");
                                                                                                                                                                                           
						// Passwords are limited to 32 characters
						if (pwd != null && pwd.length() > 32)
							sessionProp.put("error", psHttpUtil.getError(sessionProp, session, "105"));
			
			                	// Trace page first, then the error page when an error is set, else
			                	// the plain signon page.
			                	setSignonResponseHeader(response);
			                	if( bTrace )
	                				psHttpUtil.readFile(sessionProp, request, response, signontracePage);
				                else if (sessionProp.getProperty("error") != null && sessionProp.getProperty("error").length() != 0)
	       		         			psHttpUtil.readFile(sessionProp, request, response, signonErrorPage);
	    	               		else
		               				psHttpUtil.readFile(sessionProp, request, response, signonPage);
						
						return false;
					}
			}
			finally 
			{
				// Runs on every return path, so each started perf transaction is stopped with the
				// final status.
				if (perfTransInst != null) {
					perfTransInst.stop(status, params, ctx, sExtraData);
				}			
				
                // Failed or unfinished sign-ons get a short idle interval: 120 seconds unless
                // unauthSessionInterval is a positive integer, e.g. "600" gives 600 while "0" or
                // "abc" keeps 120.
                if (!ret && session != null) {
					// unauthenticated sessions get a short inactivity interval
                    int intrvl = 120;
                    if (sessionProp != null) {
                        String tmp = psHttpUtil.getFieldValue(sessionProp, "unauthSessionInterval");
                        if (tmp != null && tmp.length()>0) {
                            try {
                                int toTmp = Integer.parseInt(tmp);
                                if (toTmp > 0) {
                                    intrvl = toTmp;
                                }
                            } catch (NumberFormatException x) {
                            }
                        }
                    }
                    session.setMaxInactiveInterval(intrvl);
				}
            }
	
	} 

	/**
	 * Computes the PIA timeout and warning stored in the session properties and the HttpSession
	 * idle interval; called after sign-on and after a user switch.
	 */
	public void setUserTimeouts (Properties sessionProp, HttpSession session, JBEntry jb,boolean isPublicUser) {
		// Values stored by an earlier call are dropped so the lookups below see the configured
		// ones, not this method's own output.
		sessionProp.remove("sessionTimeout"); // don't overload them
		sessionProp.remove("warningTimeout");
		// The sessionTimeout setting must be numeric.
		int sessTimeout = Integer.parseInt(psHttpUtil.getFieldValue(sessionProp,"sessionTimeout"));
        // Public user example: sessionTimeout 1200 and PUBLICSESSTIMEOUT "300" give an HTTP
        // interval of 300; an empty, zero or non-numeric override keeps 1200.
        if (isPublicUser) {
			// public user: PUBLICSESSTIMEOUT overrides the http interval

			int pubHttp = sessTimeout;
			String tmp = psHttpUtil.getFieldValue(sessionProp, "PUBLICSESSTIMEOUT");
			if (tmp != null && tmp.length()>0) {
				int i=0;
				try {
					i = Integer.parseInt(tmp);
				} catch (NumberFormatException x) {
					
				}
				if (i != 0) {
					pubHttp = i; // PUBLICSESSTIMEOUT overrides Http
				}
			}
			session.setMaxInactiveInterval(pubHttp);
			// 24 days in seconds
			String days24 = Integer.toString(2073600);
			// Public users get a very large PIA timeout and warning, so the session ends through
			// the HTTP interval instead.
			sessionProp.put("publicUser","true");  
			sessionProp.put("sessionTimeout",days24);  // in seconds, like every other check
			sessionProp.put("warningTimeout",days24);
		} 
		else {
			// The user's own timeout arrives in minutes, e.g. 20 becomes 1200 seconds.
			int nTimeOut = jb.getTimeOutMin()*60; // seconds
			// Zero means no user timeout, so the configured sessionTimeout is used and the
			// configured warning stays in effect.
			if (nTimeOut==0) {
				// no user inactivity timeout, use the configured timeout
				nTimeOut = sessTimeout;
			}
			else {
				// set warning to something less than the timeout
				int warnTmp = Integer.parseInt(psHttpUtil.getFieldValue(sessionProp,"warningTimeout"));
				// A warning at or past the configured timeout is moved past the user timeout, e.g.
				// warning 1300 with timeout 1200 and user timeout 1800 gives 1801, so it never
				// fires.
				if (warnTmp >= sessTimeout) {
					// bad config: put the warning after the timeout so it never goes off
					warnTmp = nTimeOut+1;
				}
				else {
					// get the diff between the warning and user time out
					int oldDiff = sessTimeout - warnTmp;
					// Example with sessionTimeout 1200 and warning 1080: the gap is 120; a user
					// timeout of 1800 exceeds 240 so the warning becomes 1680, while 180 does not
					// so the warning becomes 60.
					if ((oldDiff + 120) < nTimeOut ) {
						// keep the configured gap between warning and timeout
						warnTmp = nTimeOut - oldDiff;
					}
					else {
						// otherwise warn two minutes before the timeout
						warnTmp = nTimeOut - 120;
					}
				}
				sessionProp.put("warningTimeout", Integer.toString(warnTmp));
			}
			
			// Stored in seconds as strings for the idle checks in isSessionExpired and
			// isAuthExpired.
			sessionProp.put("publicUser","false");
			sessionProp.put("sessionTimeout",Integer.toString(nTimeOut));
			// A positive authUserHttpInterval replaces only the HTTP interval; the stored PIA
			// timeout stays as computed.
			String tmp = psHttpUtil.getFieldValue(sessionProp, "authUserHttpInterval");
			if (tmp != null && tmp.length()>0) {
				try {
					int toTmp = Integer.parseInt(tmp);
					if (toTmp > 0) {
						// use the auth user http interval instead
						PIAContext.getPIAContext().log("PIA: http inactivity interval was overriden by authUserHttpInterval: PIA session timeout="+nTimeOut+"; http session timeout="+toTmp);
						nTimeOut = toTmp;
					}
				} catch (NumberFormatException x) {
					
				}
			}
            // otherwise add 4 minutes to the http interval
			if (nTimeOut < Integer.parseInt(psHttpUtil.getFieldValue(sessionProp,"sessionTimeout")) ) {
				
				// Reading back the stored sessionTimeout: an override smaller than it is used as
				// is, e.g. 600 against 1200; otherwise 240 seconds are added, e.g. 1200 becomes
				// 1440, so the HTTP session outlives the PIA timeout.
				session.setMaxInactiveInterval(nTimeOut);
			}
			else {
			   session.setMaxInactiveInterval(nTimeOut + 240);
			}

		}
	}
	
		/***************************************
    	 * getPerfSessionEnded
    	 * Return true if session has already 
    	 * ended (according to indication in 
		 *        props)
		 */
		public static boolean getPerfSessionEnded(Properties sessionProp) 
		{ 
		   // Presence of the PERFENDED key alone marks the session end as already recorded.
		   if (sessionProp.get("PERFENDED") != null) return true;
		   else return false;
		}
		/**
		 * Paired with getPerfSessionEnded so the session end is recorded once.
		 */
		public static void setPerfSessionEnded(Properties sessionProp) 
		{ 
		   sessionProp.put("PERFENDED", new Boolean(true));
		}
        /***************************************
         * perfSessionEnd
		 * Records the end of the user session.
         */
		public static void perfSessionEnd(
		   IPSPerf perf, 
		   String operid,
		   String sessionID, 
		   String clientIP,
		   int nReason )
           /* 1 - logout
              2 - session expired
              3 - exception page
			*/
		{
			// A null perf object means no perf tracking and nothing is recorded; otherwise a
			// transaction is started and stopped at once with status 1.
			if (perf != null) {
        		IPSPerfTrans tr = perf.newTransaction(1, 108, 4);
        		IPSPerfContexts ctx = tr.newContexts();
   			    IPSPerfParams params = tr.newParams();
                ctx.set(0, 3, sessionID);
        		ctx.set(1, 2, clientIP);
                // Param 0 carries the reason code listed above and param 6 the operator id.
                params.setNumeric(0, nReason);
        		params.setString(6, operid);
        		IPSPerfTransInst trI = tr.start(params, ctx, null);
        		trI.stop(1, params, ctx, null);
		}
	   }

    /****************************************
	 * perfSessionLoggedOut 
	 * Records that the user session ended, once per session.
	 */
	private void perfSessionLoggedOut(PSHttpServletRequest request, Properties sessionProp, 
		String operid, String clientIP, String sessionID, int nReason) {
		// Skips the record when perf is off or the end was already recorded, then sets the flag,
		// so a session end is logged at most once.
		IPSPerf perf = PIAPerfUtil.getPSPerf(request, sessionProp );
		if (perf == null) return;
		if (getPerfSessionEnded(sessionProp)) return;
		perfSessionEnd(perf, operid, sessionID, clientIP, nReason);
	    setPerfSessionEnded(sessionProp);
	}

    /****************************************
	 * perfSessionStart 
	 * Record the beginning of user session
	 */
	private void perfSessionStart(PSHttpServletRequest request, Properties sessionProp, String operid) 
	  {
		// Any failure here is swallowed so the sign-on result is unaffected.
		try {
			IPSPerf perf = PIAPerfUtil.getPSPerf(request, sessionProp); 
			if (perf == null) return;
			IPSPerfTrans tr = perf.newTransaction(1, 109, 4);
			IPSPerfContexts ctx = tr.newContexts();
			IPSPerfParams params = tr.newParams();
			PIAPerfEnv env = PIAPerfUtil.getPSPerfEnv(request, sessionProp);
			// Without a perf environment the transaction is still recorded, but with no session
			// id, client IP or operator id.
			if (env != null) {
				ctx.set(0, 3, env.getSessionID());
				ctx.set(1, 3, env.getClientIP());
				params.setString(6, operid);
			}
			tr.start(params, ctx, null).stop(1, params, ctx, null);
		} catch (Exception ex) {
		  // perf logging must not break the login
		}
	}

   	public int getTraceSQL(PSHttpServletRequest request) throws IOException, ServletException
   	{
		// Each sql.* parameter equal to "ON" in any case sets its bit, e.g. sql.stmts=ON and
		// sql.fetch=on give 1 | 8 = 9.
		int traceSQL = 0;
		
		if (request.getParameter("sql.stmts") != null && 
			request.getParameter("sql.stmts").equalsIgnoreCase("ON"))
			traceSQL |= 1;
		if (request.getParameter("sql.stmtVars") != null && 
			request.getParameter("sql.stmtVars").equalsIgnoreCase("ON"))
			traceSQL |= 2;
		if (request.getParameter("sql.cur") != null &&
			request.getParameter("sql.cur").equalsIgnoreCase("ON"))
			traceSQL |= 4;
		if (request.getParameter("sql.fetch") != null && 
			request.getParameter("sql.fetch").equalsIgnoreCase("ON"))
			traceSQL |= 8;
		if (request.getParameter("sql.other") != null &&
			request.getParameter("sql.other").equalsIgnoreCase("ON"))
			traceSQL |= 0x10;
		if (request.getParameter("sql.ssbs") != null &&
			request.getParameter("sql.ssbs").equalsIgnoreCase("ON"))
			traceSQL |= 0x20;
		if (request.getParameter("sql.dbAPI") != null &&
			request.getParameter("sql.dbAPI").equalsIgnoreCase("ON"))
			traceSQL |= 0x40;
		if (request.getParameter("sql.cobol") != null &&
			request.getParameter("sql.cobol").equalsIgnoreCase("ON"))
			traceSQL |= 0x80;
		if (request.getParameter("sql.sybBind") != null &&
			request.getParameter("sql.sybBind").equalsIgnoreCase("ON"))
			traceSQL |= 0x100;
		if (request.getParameter("sql.sybFetch") != null &&
			request.getParameter("sql.sybFetch").equalsIgnoreCase("ON"))
			traceSQL |= 0x200;
		if (request.getParameter("sql.mgr") != null &&
			request.getParameter("sql.mgr").equalsIgnoreCase("ON"))
			traceSQL |= 0x1000;
			
		return traceSQL;
   	}


   	public int getTracePC(PSHttpServletRequest request) throws IOException, ServletException
   	{
		// Same scheme for pc.* parameters, e.g. pc.eval and pc.stack give 1 | 0x10 = 17.
		int tracePC = 0;
		
		if (request.getParameter("pc.eval") != null && 
			request.getParameter("pc.eval").equalsIgnoreCase("ON"))
			tracePC |= 1;
		if (request.getParameter("pc.list") != null && 
			request.getParameter("pc.list").equalsIgnoreCase("ON"))
			tracePC |= 2;
		if (request.getParameter("pc.assign") != null && 
			request.getParameter("pc.assign").equalsIgnoreCase("ON"))
			tracePC |= 4;
		if (request.getParameter("pc.fetch") != null &&
			request.getParameter("pc.fetch").equalsIgnoreCase("ON"))
			tracePC |= 8;
		if (request.getParameter("pc.stack") != null &&
			request.getParameter("pc.stack").equalsIgnoreCase("ON"))
			tracePC |= 0x10;
		if (request.getParameter("pc.progs") != null &&
			request.getParameter("pc.progs").equalsIgnoreCase("ON"))
			tracePC |= 0x40;
		if (request.getParameter("pc.extFn") != null &&
			request.getParameter("pc.extFn").equalsIgnoreCase("ON"))
			tracePC |= 0x80;
		if (request.getParameter("pc.intFn") != null &&
			request.getParameter("pc.intFn").equalsIgnoreCase("ON"))
			tracePC |= 0x100;
		if (request.getParameter("pc.fnParms") != null &&
			request.getParameter("pc.fnParms").equalsIgnoreCase("ON"))
			tracePC |= 0x200;
		if (request.getParameter("pc.fnRet") != null &&
			request.getParameter("pc.fnRet").equalsIgnoreCase("ON"))
			tracePC |= 0x400;
		if (request.getParameter("pc.stmts") != null &&
			request.getParameter("pc.stmts").equalsIgnoreCase("ON"))
			tracePC |= 0x800;

		return tracePC;
   	}

   	public int getTracePPR(PSHttpServletRequest request) throws IOException, ServletException
   	{
		// Same scheme for ppr.* parameters, e.g. ppr.dumppanel and ppr.dumpbufs give 2 | 4 = 6.
		int tracePPR = 0;
		
		if (request.getParameter("ppr.dumppanel") != null && 
			request.getParameter("ppr.dumppanel").equalsIgnoreCase("ON"))
			tracePPR |= 2;

		if (request.getParameter("ppr.dumpbufs") != null && 
			request.getParameter("ppr.dumpbufs").equalsIgnoreCase("ON"))
			tracePPR |= 4;

		if (request.getParameter("ppr.dumpsvc") != null && 
			request.getParameter("ppr.dumpsvc").equalsIgnoreCase("ON"))
			tracePPR |= 8;

		if (request.getParameter("ppr.dumpscrollsel") != null && 
			request.getParameter("ppr.dumpscrollsel").equalsIgnoreCase("ON"))
			tracePPR |= 0x10;

		if (request.getParameter("ppr.dumpmodal") != null && 
			request.getParameter("ppr.dumpmodal").equalsIgnoreCase("ON"))
			tracePPR |= 0x20;

		if (request.getParameter("ppr.dumpsave") != null && 
			request.getParameter("ppr.dumpsave").equalsIgnoreCase("ON"))
			tracePPR |= 0x40;

		if (request.getParameter("ppr.dumpinsert") != null && 
			request.getParameter("ppr.dumpinsert").equalsIgnoreCase("ON"))
			tracePPR |= 0x80;
		
	        if (request.getParameter("ppr.tracedefaults") != null && 
			request.getParameter("ppr.tracedefaults").equalsIgnoreCase("ON"))
			tracePPR |= 0x100;

		if (request.getParameter("ppr.dumpprm") != null && 
			request.getParameter("ppr.dumpprm").equalsIgnoreCase("ON"))
			tracePPR |= 0x200;

		if (request.getParameter("ppr.showcounters") != null &&
			request.getParameter("ppr.showcounters").equalsIgnoreCase("ON"))
			tracePPR |= 0x400;

		if (request.getParameter("ppr.dumpmemstats") != null &&
			request.getParameter("ppr.dumpmemstats").equalsIgnoreCase("ON"))
			tracePPR |= 0x800;
	
		if (request.getParameter("ppr.reldispl") != null &&
			request.getParameter("ppr.reldispl").equalsIgnoreCase("ON"))
			tracePPR |= 0x1000;

		if (request.getParameter("ppr.keylist") != null &&
			request.getParameter("ppr.keylist").equalsIgnoreCase("ON"))
			tracePPR |= 0x2000;

		if (request.getParameter("ppr.workrec") != null &&
			request.getParameter("ppr.workrec").equalsIgnoreCase("ON"))
			tracePPR |= 0x4000;	
	
		return tracePPR;
   	}

   	public int getTracePIA(PSHttpServletRequest request) throws IOException, ServletException
   	{
		// Starts from piaOptions, so request parameters can only add bits, e.g. piaOptions 4 with
		// pia.loghtmlerr=ON gives 5.
		int tracePIA = piaOptions;
	
		if (request.getParameter("pia.loghtmlerr") != null &&
			request.getParameter("pia.loghtmlerr").equalsIgnoreCase("ON"))
			tracePIA |= 1;
		if (request.getParameter("pia.showlayout") != null &&
			request.getParameter("pia.showlayout").equalsIgnoreCase("ON"))
			tracePIA |= 2;
		if (request.getParameter("pia.annotateoverlap") != null &&
			request.getParameter("pia.annotateoverlap").equalsIgnoreCase("ON"))
			tracePIA |= 4;
		if (request.getParameter("pia.tracetablegen") != null &&
			request.getParameter("pia.tracetablegen").equalsIgnoreCase("ON"))
			tracePIA |= 8;
		if (request.getParameter("pia.inlinestylesheet") != null &&
			request.getParameter("pia.inlinestylesheet").equalsIgnoreCase("ON"))
			tracePIA |= 0x10;
		if (request.getParameter("pia.inlinejavascript") != null &&
			request.getParameter("pia.inlinejavascript").equalsIgnoreCase("ON"))
			tracePIA |= 0x20;
		if (request.getParameter("pia.qatesting") != null &&
			request.getParameter("pia.qatesting").equalsIgnoreCase("ON"))
			tracePIA |= 0x40;
		if (request.getParameter("pia.formatsrc") != null &&
			request.getParameter("pia.formatsrc").equalsIgnoreCase("ON"))
			tracePIA |= 0x80;
		if (request.getParameter("pia.savefile") != null &&
			request.getParameter("pia.savefile").equalsIgnoreCase("ON"))
			tracePIA |= 0x100;
		if (request.getParameter("pia.debugjavascript") != null &&
			request.getParameter("pia.debugjavascript").equalsIgnoreCase("ON"))
			tracePIA |= 0x200;
		if (request.getParameter("pia.logformdata") != null &&
			request.getParameter("pia.logformdata").equalsIgnoreCase("ON"))
			tracePIA |= 0x400;
		if (request.getParameter("pia.logkeyerrors") != null &&
			request.getParameter("pia.logkeyerrors").equalsIgnoreCase("ON"))
			tracePIA |= 0x800;
		
		
		return tracePIA;
   	}

	public static boolean setPSHome (Properties sessionProp, PSHttpServletRequest request)
	{
		// Returns false only for null properties; otherwise stores the home prefix and context
		// path that setSessionConfig uses to build servletLoc.
		if (sessionProp == null) return false;
		
		String psHome = psft.pt8.util.PSHttpUtil.getPSHomePrefix(psft.pt8.util.PSHttpUtil.getCurrpsHome(request));		
		sessionProp.put("psHome", psHome);
		
		String psCtxPath = request.getContextPath();
		sessionProp.put("psCtxPath", psCtxPath);
		
		return true;
	}
	 
	// returns true if configuration.properties has been loaded  
	public boolean isConfigured(Properties sessionProp, PSHttpServletRequest request)
	{
		// With defaultScheme set, a request whose scheme differs from the stored one is switched
		// to the default scheme and may still count as configured.
		String sDefaultScheme = psHttpUtil.getFieldValue(sessionProp,"defaultScheme");
		
		if (sDefaultScheme != null && sDefaultScheme.length() > 0)
		{
			if ( ( sessionProp.getProperty("scheme") != null ) &&
				( !sessionProp.getProperty("scheme").equalsIgnoreCase(request.getScheme()) ) )
			{
				request.setScheme(sDefaultScheme);
			}	
		}
		else // scheme changed without a default scheme: configure again
		{
			// Without defaultScheme, a scheme change such as stored "https" and request "http"
			// returns false so the caller runs setSessionConfig again.
			if ( ( sessionProp.getProperty("scheme") != null ) && 
				!( sessionProp.getProperty("scheme").equalsIgnoreCase(request.getScheme()) ) ) 
				return false;	
		}
		
		// The flag is set only at the end of a fully successful setSessionConfig.
		if (sessionProp.get(CONFIGURED) != null)
			return true;
		else
			return false;
	}

    // Caches the ExpirePage cookie value (URL-escaped) as servletLocEx
    private void setExpirePageCookieProp(Properties sessionProp, PSHttpServletRequest request)
    {
            // Copies the ExpirePage cookie URL-escaped into servletLocEx, or servletFullLoc when
            // there is no such cookie; it must run after servletFullLoc is stored.
            Cookie[] cookies = request.getCookies();
            Cookie cookieURL = null;
            int i = 0;
            // Get the expire page cookie
			if (cookies != null)  
			{
				// The name match is exact and the last matching cookie wins.
				for (i = 0; i < cookies.length; i++) 
				{
					if (cookies[i].getName().equals("ExpirePage")) 
					{
						cookieURL = cookies[i];
					}
					
				}
			}
			
			if (cookieURL != null) 
			{
				String sURL = cookieURL.getValue();
				Escaper escaper = new Escaper(Escaper.URL);
				String escapedURL = escaper.escape(sURL );

				sessionProp.setProperty("servletLocEx", (escapedURL != null) ? escapedURL : "" );
			}
			else
			{
				// If not found use the servlet location
				sessionProp.setProperty("servletLocEx", sessionProp.getProperty("servletFullLoc"));
				
			}
    }  

	public void onExpire(PSHttpServletRequest request, PSHttpServletResponse response) throws IOException, ServletException
	{		 
            	// Away from the portal server the logout flag is set, so CleanUp clears cookies
            	// and invalidates the session; on the portal server they are left in place.
            	boolean woSessionExpred = runningOnPortalServer(request);

                	if ( !woSessionExpred )
            			setLogoutControl(request,true);

        	// Clean up the sessions 
               	CleanUp(request, response, "expire_page");
	}

	public boolean runningInPortal(PSHttpServletRequest request)
    {
	
	    // True when the ExpirePage cookie URL contains "/psp/" or "/psportal/" in any letter case.
	    String expireValue = getExpireCookieValue(request);
	
	    // Make sure if the running in portal war or not
	    if((expireValue!=null)&&(expireValue.indexOf("/psp/") != -1 || expireValue.toLowerCase().indexOf("/psp/") != -1 || expireValue.indexOf("/psportal/") != -1 || expireValue.toLowerCase().indexOf("/psportal/") != -1))
        {	
            return true;  
	    }
	
	    return false;
    }
 
    public boolean runningOnPortalServer(PSHttpServletRequest request)
    {
       
        // Without a session the request counts as being on the portal server.
        HttpSession session = request.getSession(false);
		if (session == null)
        {
            return true;
        }
            
        Properties sessionProp = (Properties) session.getAttribute(sessionPropName);
         
        String baseFullPath = sessionProp.getProperty("baseFullPath");
    
        String expireValue = getExpireCookieValue(request);
    
        // Make sure if the running in portal war or not
        if((expireValue != null)&&(expireValue.indexOf("/psp/") != -1 || expireValue.toLowerCase().indexOf("/psp/") != -1 || expireValue.indexOf("/psportal/") != -1 || expireValue.toLowerCase().indexOf("/psportal/") != -1))
        {
            // Make sure if the running on portal server or not
	        if(expireValue.indexOf(baseFullPath) != -1)
            {
                return true;
            }
        }  
	
        return false;
    }  
 
    public boolean CurrentWebSiteIsPortal(PSHttpServletRequest request)
    {
    
	    // Same test as runningOnPortalServer but against servletFullLoc; used to label switch-user
	    // log messages as portal or content.
	    HttpSession session = request.getSession(false);    
	    if (session == null)
	    {
		    return true;
	    }
	    
	    Properties sessionProp = (Properties) session.getAttribute(sessionPropName);    
	    
	    String servletFullLoc = sessionProp.getProperty("servletFullLoc");
	    
	    String expireValue = getExpireCookieValue(request);
	    
	    // Make sure if the running in portal war or not
	    if(expireValue != null && (expireValue.indexOf("/psp/") != -1 || expireValue.toLowerCase().indexOf("/psp/") != -1 || expireValue.indexOf("/psportal/") != -1 || expireValue.toLowerCase().indexOf("/psportal/") != -1))
	    {
		    // Make sure if the running on portal server or not
		    if(expireValue.indexOf(servletFullLoc) != -1)
		    {
			    return true;
		    }
	    }
    	
	    return false;
    }
 

	public void onLogout(PSHttpServletRequest request, PSHttpServletResponse response) throws IOException, ServletException
	{							
        // Same flow as onExpire but renders the logout page.
        boolean woSessionExpred = runningOnPortalServer(request);
        
        if ( !woSessionExpred )
			setLogoutControl(request,true);

		CleanUp(request, response, "logout_page");
	}

	public void CleanUp(
		PSHttpServletRequest request,
		PSHttpServletResponse response,
		String pageName)
		throws IOException, ServletException
		{
			// Discards the page bytes; the page is written to the response instead.
			CleanUp(request,response,pageName,false);
		}
				

	private byte[] CleanUp(

		PSHttpServletRequest request,
		PSHttpServletResponse response,
		String pageName,
		boolean bRtnBin )
		throws IOException, ServletException
		{
            // Controls cookie deletion and session invalidation at the end; the exception page
            // always forces it on.
            boolean bLogoutControl = getLogoutControl(request);
            
            int nReason = 0;
			String userID = "";
			String clientIP = "";
			String sessionID = "";

			if(pageName.equalsIgnoreCase("exception_page"))
			{
				bLogoutControl = true;
			}
			
			boolean bExpired = false;
			HttpSession session = request.getSession(false);
			Properties sessionProp = null;
			
			byte[] retBin = null;
			
	    	    // With no session a new one is created with fresh properties marked as perf-ended,
	    	    // so no end record is written for it; user id, client IP and session id stay "".
	    	    if(session == null)
	    	    {
	    	        bExpired = true; 
	    		session = request.getSession(true);
	    		sessionProp = null;
	  
	    		if (psHttpUtil.getFieldValue(sessionProp, "serverInfo") != null &&        
					!psHttpUtil.getFieldValue(sessionProp, "serverInfo").toLowerCase().startsWith("apachejserv"))
				sessionProp = new PSSessionProp();
        				
				else
				sessionProp = new Properties();
            		
			    	    setPerfSessionEnded(sessionProp); // don't try to log session here
			    	    session.setAttribute(sessionPropName, sessionProp);
		        }
		        else
		        {
			    	    // The user id, client IP and session id are taken before USERID is
			    	    // overwritten below, for the perf end record.
			    	    sessionProp = (Properties) session.getAttribute(sessionPropName);
			    	    userID = (String) sessionProp.get("USERID");
			    	    clientIP = (String) sessionProp.get("CLIENTIP");
			    	    sessionID = session.getId();
		        }
			// USERID is reset from the SignOnDefault cookie so the rendered page can show the
			// remembered id.
			String sVal = psHttpUtil.getCookieValue(request, m_SignOnDefaultCookieName);
			if ( sVal == null) sVal = "";
			sessionProp.put("USERID", URLDecoder.decode( sVal, "UTF-8") );
	
			if(sessionProp.getProperty("psHome") == null )
			{
				setPSHome( sessionProp, request);
			} 
			// An unconfigured session is configured first; if that fails null is returned and
			// nothing more is done.
			if ( !isConfigured(sessionProp, request) )
			{
				if (!setSessionConfig( request, response))
					return null; 
			}
		
			psHttpUtil.getFieldValue2(sessionProp, "sessionTimeout");
			String disableSingleSignon =
				psHttpUtil.getFieldValue(sessionProp, "disableSingleSignon");
		
		        // The page name is itself a configuration key, e.g. "logout_page" resolves to the
		        // file to render.
		        String pageNameValue =  psHttpUtil.getFieldValue(sessionProp, pageName);
	
			// the iclient sets the disconnect flag when it disconnects
			if( sessionProp.getProperty("disconnect") != null && sessionProp.getProperty("disconnect").equalsIgnoreCase("true") ) {
				// A disconnect flag in the properties counts as expiry and forces full logout.
				bExpired = true; 
				bLogoutControl = true;
		        }
			else if (pageName.equalsIgnoreCase("expire_page") && session.isNew())
			{
					// Expiry order: expire page on a fresh session, then an expired or logged-out
					// auth expire cookie, then idle time since lastAccess.
					bExpired = true; 
			}
			else if (isAuthExpired(request))
			{
					bExpired = true;
			}
			else 
			{	
				bExpired = isSessionExpired(sessionProp,session);
			}

			// Reason 2 expired, 3 exception page, 1 logout, and 0 otherwise, e.g. an expire page
			// for a still-active session.
			if (bExpired) {
				nReason = 2;
			}
			else if (pageName.equalsIgnoreCase("exception_page")) {
				nReason = 3;
			} else if (pageName.equalsIgnoreCase("logout_page")){
				nReason = 1;
			}

			// LogoutReason=IllegalSwitchUser marks a cleanup after a refused user switch; it is
			// logged in detail and shows message 110.
			String sLogoutReason = request.getParameter( "LogoutReason" );
			boolean bIllegalSwitchUser = false;

			if ( null != sLogoutReason ) {
				if ( sLogoutReason.equalsIgnoreCase( "IllegalSwitchUser" ) ) {
					bIllegalSwitchUser = true;
				}
			}

			if ( bIllegalSwitchUser ) {
					// Details are logged only when the connection still has login info; otherwise
					// a short message is logged.
					JBEntry jb = (JBEntry)sessionProp.get("JBridge");
					if ( jb != null && jb.getSession() != null && jb.getSession().getLoginInfo() != null ) {
						String[] customHeaders=null;
						CPSHttpRequest requestWrapper = new CPSHttpRequest(request,false,customHeaders,"PS_TOKEN");
						ICRequestInfo requestInfo = new ICRequestInfo(requestWrapper); 						

						String sAuthToken = getAuthTokenFromRequest(requestInfo);
						String sAuthTokenOprId = "";
						String sSessionOprId = jb.getSession().getLoginInfo().getOprId();
                        String sSessionAuthToken = jb.getSession().getLoginInfo().getAuthToken();
						String sSessionAuthTokenOprId = "";

						PSAuthToken requestAuthToken = new PSAuthToken();
						PSAuthToken sessionAuthToken = new PSAuthToken();
        
						String sRequestOprLang = "";  
						String sRequestIssuedBy = "";  
						String sRequestIssuedOn = ""; 
						String sSessionOprLang = "";
						String sSessionIssuedBy = "";
						String sSessionIssuedOn = "";
        
						boolean bCracked = true;
        
						// PSAuthToken.init throws DataFormatException for unreadable tokens; then
						// only the presence of each token is logged.
						try	{
							if( sAuthToken != null && sAuthToken.length() != 0 ) {
								requestAuthToken.init(sAuthToken);
								sAuthTokenOprId = requestAuthToken.getPstokenOprId();
          							sRequestOprLang = requestAuthToken.getOprLang();
          							sRequestIssuedBy = requestAuthToken.getIssuedBy();
          							sRequestIssuedOn = requestAuthToken.getIssuedOn();
							}
       
							if( sSessionAuthToken != null && sSessionAuthToken.length() != 0 ) {
          							sessionAuthToken.init( sSessionAuthToken );
          							sSessionAuthTokenOprId = sessionAuthToken.getPstokenOprId();
          							sSessionOprLang = sessionAuthToken.getOprLang();
          							sSessionIssuedBy = sessionAuthToken.getIssuedBy();
          							sSessionIssuedOn = sessionAuthToken.getIssuedOn();
						}
        
						}
						catch (DataFormatException ex) {
							bCracked = false;
						}

						String msg = "SwitchUser:";
						msg += " Cleaning up session " + sessionID + " on";
						if (CurrentWebSiteIsPortal(request)) { 
							msg += " portal";
						}
						else {
							msg += " content";
						}							
						msg += " following illegal user switch.";
						msg += " " + request.getRemoteAddr();
						msg += " Session OprId=" + sSessionOprId;
						if(bCracked) {  
							msg += " Request Token=" + sRequestIssuedBy + "/" + sRequestIssuedOn + "/" + sAuthTokenOprId + "/" + sRequestOprLang;
							msg += " Session Token=" + sSessionIssuedBy + "/" + sSessionIssuedOn + "/" + sSessionAuthTokenOprId + "/" + sSessionOprLang;
						}
						else {
							msg += " Token could not be cracked.";
							// token values are credentials, log only their presence
							msg += " Request Token=" + (sAuthToken != null && sAuthToken.length() != 0 ? "+" : "-");
							msg += " Session Token=" + (sSessionAuthToken != null && sSessionAuthToken.length() != 0 ? "+" : "-");
                     				}
								   
						logger.info(msg);
					}
					else {
						String msg = "SwitchUser:";
						msg += " Cleaning up session " + sessionID + " on";
						msg += " following illegal user switch.";
						msg += " " + request.getRemoteAddr();
						logger.info(msg);
					}			
			}
			// An expire page for a live session just renders the page and returns, leaving the
			// connection, cookies and session untouched.
			if( !bExpired && !pageName.equalsIgnoreCase("exception_page") && !pageName.equalsIgnoreCase("logout_page") ) {
				if (bIllegalSwitchUser) {
					sessionProp.put("error",psHttpUtil.getError(sessionProp, null, "110"));
				}
				else {
					sessionProp.put("error","");
				}
				if ( (pageNameValue != null) && (pageNameValue.length() > 0) )
				{
					if( !bRtnBin )
			        psHttpUtil.readFile(sessionProp, request, response, pageNameValue);
					else
						retBin = psHttpUtil.readFileRetBin(sessionProp, request, pageNameValue);
				}
				perfSessionLoggedOut(request, sessionProp, userID, clientIP, sessionID, nReason);
				return retBin;
			}
					
			// From here on the session is ended: the connection is closed and dropped from the
			// properties.
			JBEntry jb =(JBEntry)sessionProp.get("JBridge");
			
			if (jb != null)
			{
				// The user id for the perf record is taken from the connection when login info
				// exists.
				if (jb.getSession() != null && jb.getSession().getLoginInfo() != null)
				{
					userID = jb.getSession().getLoginInfo().getOprId();
				}
				// Exception pages and refused switches use disconnect(); other cases call
				// disconnect(true).
				if (pageName.equalsIgnoreCase("exception_page") || bIllegalSwitchUser ){
					jb.disconnect();
				}
				else{
					jb.disconnect(true);
				}
				sessionProp.remove("JBridge");
			}
			
				// Auth cookies are cleared only under logout control and with single signon
				// enabled.
				if ( (disableSingleSignon == null || !disableSingleSignon.equalsIgnoreCase("true") ) && (bLogoutControl) ) 
			{
			DeleteCookie(request,response);
			}
			
			// Under logout control the auth expire cookie becomes "-1" and this server's entries
			// leave the login list.
			if(  bLogoutControl )
				SetAuthExpireCookie(request, response, bLogoutControl);

			if( bLogoutControl )
				SetLoginListCookieValue(request, response, true);
			
			if (bIllegalSwitchUser) {
					sessionProp.put("error",psHttpUtil.getError(sessionProp, null, "110"));
			}
			else {
				sessionProp.put("error","");
			}

			// The stored session id is blanked and the iclient flag removed so later checks do not
			// treat this session as signed on.
			sessionProp.put("sessionId", "");
		       		        	
			if( sessionProp.getProperty("iclientloggedin") != null ) 
					sessionProp.remove("iclientloggedin");

			// The page is rendered before invalidation because rendering uses the session
			// properties.
			if ( (pageNameValue != null) && (pageNameValue.length() > 0) )
			{
				if( bRtnBin ) 
					retBin = psHttpUtil.readFileRetBin(sessionProp, request, pageNameValue);
				else 
				psHttpUtil.readFile(sessionProp, request, response, pageNameValue);
			}
		        
		        // Recorded once per session thanks to the PERFENDED flag.
		        perfSessionLoggedOut(request, sessionProp, userID, clientIP, sessionID, nReason);
		
			if ( bLogoutControl )
			{	
				// Reset before invalidate because attributes cannot be set on an invalidated
				// session.
				session.setAttribute("logoutcounter","0");//to be made 0 before invalidate
				
				session.invalidate();
			}
	
			return retBin;
		} 

	public boolean isSessionExpired(Properties sessionProp,HttpSession session)
	{
		boolean expired = false;
		// Defaults to 1200 seconds; a non-numeric sessionTimeout keeps the default.
		int cfgTimeout = 1200; //secs
		long sessionTimeout = 1000 * cfgTimeout;
		// Without a stored lastAccess, idle time counts from session creation.
		Date lastAccess = new Date(session.getCreationTime());
		if (sessionProp != null)
		{
			if (psHttpUtil.getFieldValue(sessionProp, "sessionTimeout") != null)
			{
				try {
					// don't blow up when garbage in config
					cfgTimeout = Integer.parseInt((psHttpUtil.getFieldValue(sessionProp, "sessionTimeout")));
				} catch (NumberFormatException x) {
					
				}
				sessionTimeout = 1000 * cfgTimeout;
			} 
                        	
			if (sessionProp.get("lastAccess") != null)
			{
				lastAccess = (Date)sessionProp.get("lastAccess");
			}
		}

		// subtract 900 ms to allow for timing inaccuracy
		if (System.currentTimeMillis() - lastAccess.getTime() > sessionTimeout - 900 ) expired = true;

		// Expired once idle time exceeds the timeout less 900 ms, e.g. 1200 s expires after
		// 1,199,100 ms.
		return expired;
	}

	public void handleException(
		PSHttpServletRequest request,
		PSHttpServletResponse response
	)
		throws IOException, ServletException
		{
			// Marks the response first, then runs CleanUp with the exception page, which forces
			// full logout.
			setExceptionResponseHeader(response);
			CleanUp(request, response, "exception_page");
		}
		
	public byte[] handleExceptionBin(
		PSHttpServletRequest request,
		PSHttpServletResponse response
		)
		throws IOException, ServletException
		{
			// Same as handleException but returns the exception page bytes instead of writing
			// them.
			setExceptionResponseHeader(response);
			byte[] retBin = CleanUp(request, response, "exception_page",true);
			
			return retBin;
		}

	public void onResetTimeout(
		PSHttpServletRequest request,
		PSHttpServletResponse response
		) throws IOException, ServletException
	{
		
		// Requires an existing session; writes a confirmation line.
		HttpSession session = request.getSession(false);
		Properties sessionProp = (Properties) session.getAttribute(sessionPropName);
		
		response.getWriter().println("Timeout has been reset!");
	}

	// reloads the web profile when the audit password is given
	public void onReloadConfig(
		PSHttpServletRequest request,
		PSHttpServletResponse response,
		ServletConfig config
		) throws IOException, ServletException
	{
		// Needs an existing session; both audit checks write their own refusal message before
		// returning.
		HttpSession session = request.getSession(false);
		Properties sessionProp = (Properties) session.getAttribute(sessionPropName);

		if( !IsAuditPwdEnabled(sessionProp, request, response))
		{
			return;
		}
		else if ( !CheckAuditPwd(sessionProp, request, response) ) 
		{
			return;
		}

		// Reloads the web profile from the original request and reports the active session count.
		WebProfile.forceReloadProfile(config, request.getOriginalRequest());
		response.getWriter().println("Done! Config reloaded with "+PSSessionProp.getActiveSessions()+" active sessions");
	}

	public void onViewConfig( 
		PSHttpServletRequest request,
		PSHttpServletResponse response,
		ServletConfig config
		) throws IOException, ServletException
	{
		// Same audit checks as onReloadConfig, then shows the profile.
		HttpSession session = request.getSession(false);
		Properties sessionProp = (Properties) session.getAttribute(sessionPropName);

		if ( !IsAuditPwdEnabled(sessionProp, request, response) )
		{
			return;
		}			
		else if ( !CheckAuditPwd(sessionProp, request, response) )
		{
			return;
		}
	  
		WebProfile.displayProfile(request.getOriginalRequest(), response, config);
	}
	
	public void onViewSessionProp( 
		PSHttpServletRequest request,
		PSHttpServletResponse response
		) throws IOException, ServletException
	{

		HttpSession session = request.getSession(false);
		Properties sessionProp = (Properties) session.getAttribute(sessionPropName);

		if ( !IsAuditPwdEnabled(sessionProp, request, response) )
		{
			return;
		}			
		else if ( !CheckAuditPwd(sessionProp, request, response) )
		{
			return;
		}
	
		String name="";
		String value="";
		// Each key is printed as name=value; non-String values such as the JBEntry print as null
		// because getProperty returns null for them.
		Enumeration eNames = sessionProp.keys();
		
		PrintWriter out = response.getWriter();
		while( eNames.hasMoreElements() )
		{
		name = (String)eNames.nextElement();
		value = sessionProp.getProperty( name );
		out.println(name+"="+value);
		}
	}
	
	public static boolean CheckAuditPwd( Properties sessionProp, PSHttpServletRequest request, PSHttpServletResponse response ) throws IOException, ServletException
	{
		// The pwd parameter must be non-empty and equal the auditPWD setting, ignoring case;
		// otherwise the refusal text is written.
		String auditPwd = psft.pt8.util.PSHttpUtil.getFieldValue(sessionProp, "auditPWD");
		String pwd = request.getParameter("pwd");			
		
		if ( pwd == null || pwd.length() == 0 || !pwd.equalsIgnoreCase(auditPwd) )
		{	
			response.getWriter().println("You are not authorized to use this feature!");
			return false;
		}
		
		return true;
	}

	public static boolean IsAuditPwdEnabled( Properties sessionProp, PSHttpServletRequest request, PSHttpServletResponse response ) throws IOException, ServletException
	{
		// An empty or missing auditPWD turns the audit features off for every caller.
		String auditPwd = psft.pt8.util.PSHttpUtil.getFieldValue(sessionProp, "auditPWD");	
				
		if ( auditPwd == null || auditPwd.length() == 0 )
		{	
			response.getWriter().println("You are not authorized to use this feature!");
			return false;
		}
		
		return true;
	}

	
	// Clears the auth token, expire page and auth expire cookies
	private void DeleteCookie(PSHttpServletRequest request,PSHttpServletResponse response)
	{
	    // Null arguments only print a stack trace and return.
	    if(request == null || response == null)
	    {
			new Throwable("PSAuthenticator.DeleteCookie entered with Request or Response parameter null!").printStackTrace();
		return;
	    }
	    
	    // With no request cookies there is nothing to clear.
	    Cookie[] cookies = request.getCookies();

		if (cookies == null 
			|| cookies.length ==0)
		{
			return;
	    }
    
		// Requires an existing session holding the properties.
		HttpSession session = request.getSession(false);
		Properties sessionProp = (Properties) session.getAttribute(sessionPropName);
		String strAuthTokenDomain 
				= psHttpUtil.getFieldValue(sessionProp, "AuthTokenDomain" );
        	String platForm  =  psHttpUtil.getFieldValue(sessionProp, "browserPlatform" ); 
				
		boolean ns = false;
		String userAgent = request.getHeader("User-Agent");

		// userAgent is null if the call is from a WAP device
		if (userAgent != null)
		{
		    
			userAgent = userAgent.toLowerCase();
		    if (userAgent.indexOf("msie") == -1 && (userAgent.indexOf("netscape") != -1 || userAgent.indexOf("gecko") != -1 || userAgent.indexOf("nav") != -1 || userAgent.indexOf("mozilla") != -1))
			{
			    ns = true;
			}  
		    else   
			if (platForm != null && platForm.startsWith("MAC"))
			{
			    ns = true;
			}   
		}

		// Only PS_TOKEN, ExpirePage and PS_TOKENEXPIRE are cleared; SignOnDefault and the login
		// list are left alone.
		for (int i = 0; i < cookies.length; i++)
		{
			Cookie cookie = cookies[i];

			// the auth expire cookie must be cleared too, otherwise the timeout page is wrong
			if (cookie.getName().equalsIgnoreCase("PS_TOKEN") 
			    || cookie.getName().equalsIgnoreCase("ExpirePage") 
			    || cookie.getName().equalsIgnoreCase("PS_TOKENEXPIRE") )
			{
    		
			    // The blank value is sent back with path "/" and the configured domain, as
			    // SetCookie uses, so the browser replaces the same cookie; maxAge -1 keeps it a
			    // session cookie.
			    cookie.setValue("");
			    cookie.setPath("/");
			    cookie.setMaxAge(-1);
		
			    if ( strAuthTokenDomain != null && !strAuthTokenDomain.equals( "" ) )
			    {
				cookie.setDomain(strAuthTokenDomain);
			    }
			    		   
			    if ( cookie.getName().equalsIgnoreCase("PS_TOKEN") 
			    && ( isAuthTokenCookieSecure(sessionProp, request.getScheme()) ) )
			    {
				cookie.setSecure(true);
			    }  
			    
			    // The secure flag follows isAuthTokenCookieSecure for every cleared cookie.
			    if( isAuthTokenCookieSecure(sessionProp, request.getScheme()) )
			    {
				cookie.setSecure(true);
			    }
			    else
				{
					cookie.setSecure(false);
				}

			    response.addCookie(cookie); 
				// Only clearing the auth token is logged.
				if( cookie.getName().equalsIgnoreCase("PS_TOKEN") ) 
				{
					String msg = "SwitchUser:";
					msg += " Deleting auth token.";
   					msg += " " + request.getRemoteAddr();
					logger.info(msg);
				}
			}
		}
		
		return;
	    }
    
	    // True if the request carries a non-empty, unexpired auth token cookie
	    private boolean AuthCookieInRequest(PSHttpServletRequest request, PSHttpServletResponse response)
	    {
		Cookie cookie =  null;
		
		// The first PS_TOKEN cookie, matched ignoring case, decides the result.
		Cookie[] cookies = request.getCookies();

		if (cookies != null)
		{
	    
			for (int i = 0; i < cookies.length; i++) 
			{
				// Empty or single-space values mean the user signed out, so they do not count.
				if (cookies[i].getName().equalsIgnoreCase(m_AuthCookieName) )
				{
					String strVal = cookies[i].getValue();
					
					// If no value means this is called from Sign Out
					if (strVal == null || strVal.length() == 0 || strVal.equals(" "))
					{
						return false;
					}
		    
					// An expired auth expire cookie also disqualifies a present token.
					if (isAuthExpired(request))
					{
						return false;
					}
					
					return true;
				}
			}

		}
		return false; 
	    }

	public static boolean isAuthenticatorCookie(Cookie cookie) {
		// True only for ExpirePage, PS_TOKEN and SignOnDefault, ignoring case.
		if (cookie.getName().equalsIgnoreCase(m_ExpirePageCookieName) 
		|| cookie.getName().equalsIgnoreCase(m_AuthCookieName)
		|| cookie.getName().equalsIgnoreCase(m_SignOnDefaultCookieName)) {
			return true;
		}
		return false;
	}

	// Sets the auth token cookie when it is missing or empty, then the expire page cookie
	public void SetCookie(
	PSHttpServletRequest request,
	PSHttpServletResponse response,
	String sAuthToken,
	boolean switchingUsers)
				throws IOException, ServletException
			{
			// Needs a session; without one nothing is set, not even the ExpirePage cookie.
			HttpSession session = request.getSession(false);    
			if( session == null )
			{
				return;
		    }
			Properties sessionProp = (Properties) session.getAttribute(sessionPropName);
			String strAuthTokenDomain = psHttpUtil.getFieldValue(sessionProp, "AuthTokenDomain" );
            		psHttpUtil.getServletFullLoc( request, sessionProp );

			Cookie AuthCookie = null;
			Cookie ExpirePageCookie = null; 
			int iAuthVal = 0;
				
			boolean loggingIn = false;
			// cmd=login in any case marks a fresh login, which always writes the token.
			String qs = request.getQueryString();  
			if( qs != null && qs.toLowerCase().indexOf("cmd=login") != -1 ) {
				loggingIn = true;
			}

			// During a user switch the cookie is skipped when the new token equals the last
			// PS_TOKEN cookie, or both are null.
			if( switchingUsers ) {
				Cookie[] cookies = request.getCookies();
				String sRequestAuthToken = null;

				boolean bNotChanged = false;
				if( cookies != null ) {
					for( int i = 0; i < cookies.length; i++ ) {
						if( cookies[i].getName().equalsIgnoreCase(m_AuthCookieName) ) {
							sRequestAuthToken = cookies[i].getValue();
						}
					}

					if( sAuthToken == null && sRequestAuthToken == null ) {
						bNotChanged = true;
					}

					if( sAuthToken != null && sRequestAuthToken != null && sAuthToken.equals( sRequestAuthToken ) ) {
						bNotChanged = true;
					}
				}

				if( bNotChanged) {
					String msg = "SwitchUser:";
					msg += " Not setting auth token, because not changed.";
   					msg += " " + request.getRemoteAddr(); 
					logger.info(msg);
					return;
				}

			}
    
			// Outside login and switch, an existing non-empty auth cookie is kept and only the
			// ExpirePage cookie is handled.
			if( !loggingIn && !switchingUsers)
			{
				// Get the authentication and ExpirePage cookies
				Cookie[] cookies = request.getCookies();
				if (cookies != null) 
				{
					for (int i = 0; i < cookies.length; i++) 
					{
						if (cookies[i].getName().equalsIgnoreCase(m_AuthCookieName))
						{
							AuthCookie = cookies[i];
						}
				
						if (cookies[i].getName().equalsIgnoreCase(m_ExpirePageCookieName)) 
						{
							ExpirePageCookie = cookies[i];
						}
					}
				}
			}

			//if AuthCookie removed for some reason then set it again    
			if(AuthCookie != null)
			{	     
				// Empty or single-space values count as missing, so the cookie is written again.
				if ((AuthCookie.getValue() == null) || AuthCookie.getValue().equals("") || AuthCookie.getValue().equals(" "))
				{
					iAuthVal = 0;
				}
		
				else
				{
					iAuthVal = 1;
				}
		
			}
				
			if (iAuthVal == 0 )
			{
				// The new cookie is session-scoped with path "/" and the configured domain,
				// matching what DeleteCookie clears.
				AuthCookie = new Cookie(m_AuthCookieName , sAuthToken);
				
				AuthCookie.setPath("/");
				AuthCookie.setMaxAge(-1);
			
				if ( strAuthTokenDomain != null && !strAuthTokenDomain.equals( "" ) )
				{
					AuthCookie.setDomain(strAuthTokenDomain);
				}
			
				if( isAuthTokenCookieSecure(sessionProp, request.getScheme()) )
				{
					AuthCookie.setSecure(true);
				}
				else
				{
					AuthCookie.setSecure(false);
				}
				
				response.addCookie(AuthCookie);

				String[] customHeaders=null;
				CPSHttpRequest requestWrapper = new CPSHttpRequest(request,false,customHeaders,"PS_TOKEN");
				ICRequestInfo requestInfo = new ICRequestInfo(requestWrapper); 						

				String sAuthTokenOprId = "";

				PSAuthToken requestAuthToken = new PSAuthToken();
        
				String sRequestOprLang = "";  
				String sRequestIssuedBy = "";  
				String sRequestIssuedOn = ""; 
				boolean bCracked = true;
        
				// The log shows the token's issuer, issue time, operator id and language, or only
				// "+" or "-" when it cannot be parsed.
				try	{
					if( sAuthToken != null && sAuthToken.length() != 0 ) {
						requestAuthToken.init(sAuthToken);
						sAuthTokenOprId = requestAuthToken.getPstokenOprId();
          						sRequestOprLang = requestAuthToken.getOprLang();
          						sRequestIssuedBy = requestAuthToken.getIssuedBy();
          						sRequestIssuedOn = requestAuthToken.getIssuedOn();
					}
       
				}
				catch (DataFormatException ex) {
					bCracked = false;
				}

				String msg = "SwitchUser:";
				msg += " Setting auth token.";
				msg += " " + request.getRemoteAddr();
				if(bCracked) {
					msg += " Auth Token=" + sRequestIssuedBy + "/" + sRequestIssuedOn + "/" + sAuthTokenOprId + "/" + sRequestOprLang;
				}
				else {
					msg += " Token could not be cracked.";
					// token values are credentials, log only their presence
					msg += " Auth Token=" + (sAuthToken != null && sAuthToken.length() != 0 ? "+" : "-");
   				}
				logger.info(msg);
		   	 	     	
			}
    
			// Runs whether or not the auth cookie was rewritten.
			SetExpirePageCookie( request, response, false );

		}

	public void SetExpirePageCookie(PSHttpServletRequest request, PSHttpServletResponse response, boolean bReset)
		throws IOException, ServletException
		{
			Cookie ExpirePageCookie = null;
			
			// Needs a session; otherwise nothing is sent.
			HttpSession session = request.getSession(false);
			if( session == null )
			{
				return;
			}
	    
			Properties sessionProp = (Properties) session.getAttribute(sessionPropName);
			String strAuthTokenDomain = psHttpUtil.getFieldValue(sessionProp, "AuthTokenDomain" );
	    
			// New or reset cookies point at servletFullLoc.
			String servletFullLoc = psHttpUtil.getServletFullLoc( request, sessionProp );

			Cookie[] cookies = request.getCookies();

			if (cookies != null) 
			{
				for (int i = 0; i < cookies.length; i++) 
				{
					if (cookies[i].getName().equals(m_ExpirePageCookieName)) 
					{
						ExpirePageCookie = cookies[i];
					}   
				}
			}

			boolean bExpirePageCookie_change = false;
	    
			// The cookie is created when absent, and rewritten when blank or when bReset is true;
			// otherwise nothing is sent.
			if( ExpirePageCookie == null ) 
			{
				ExpirePageCookie = new Cookie(m_ExpirePageCookieName, servletFullLoc);
				bExpirePageCookie_change = true;
			}
			else
			{
				String strVal = ExpirePageCookie.getValue();
	    		
				if (strVal == null || strVal.length() == 0 || strVal.equals(" ") || bReset)
				{
					ExpirePageCookie.setValue(servletFullLoc);
					bExpirePageCookie_change = true;
				}
			}

			if ( bExpirePageCookie_change )
			{
				ExpirePageCookie.setMaxAge(-1);
				ExpirePageCookie.setPath("/");

				if ( strAuthTokenDomain != null && !strAuthTokenDomain.equals( "" ) )
				{
		    			ExpirePageCookie.setDomain(strAuthTokenDomain);
				}
	    
				if( isAuthTokenCookieSecure(sessionProp, request.getScheme()) )
				{
					ExpirePageCookie.setSecure(true);
				}
				else
				{
                    ExpirePageCookie.setSecure(false);
				}
				response.addCookie(ExpirePageCookie);
			 }
		}
			
		private void SetUserIDCookie(PSHttpServletRequest request, PSHttpServletResponse response,boolean bBlank)
			throws IOException, ServletException
			{

			Cookie SignOnDefaultCookie = null;
			// Needs a session; userIDCookieAge must be numeric.
			HttpSession session = request.getSession(false);
    
			if( session == null )
			{
				return;
			}
    
			Properties sessionProp = (Properties) session.getAttribute(sessionPropName);
			String userIDCookieAge = psHttpUtil.getFieldValue(sessionProp, "userIDCookieAge");
			int iUserIDCookieAge = Integer.valueOf(userIDCookieAge).intValue();

			String strAuthTokenDomain = psHttpUtil.getFieldValue(sessionProp, "AuthTokenDomain" );
			String userID = psHttpUtil.getFieldValue(sessionProp, "USERID");
						

			// bBlank or age 0 stores an empty id so the browser keeps no user id.
			if ( bBlank || iUserIDCookieAge == 0 )
			{
				userID = ""; 
			}
			
			Cookie[] cookies = request.getCookies();
					
			if (cookies != null)  
			{
				for (int i = 0; i < cookies.length; i++) 
				{
					if (cookies[i].getName().equals(m_SignOnDefaultCookieName)) 
					{
						SignOnDefaultCookie = cookies[i];
					}	    	   
				}
			}
					   
			if( SignOnDefaultCookie == null ) 
			{
				// The id is URL-encoded, e.g. "USER 1" becomes "USER+1", and decoded again in
				// authenticate and CleanUp.
				SignOnDefaultCookie = new Cookie(m_SignOnDefaultCookieName , URLEncoder.encode( userID, "UTF-8" ) );
			}
			else
			{
					SignOnDefaultCookie.setValue( URLEncoder.encode( userID, "UTF-8" ) );
			} 			

			// Age 0 gives a session cookie; otherwise the age is in days, e.g. 30 becomes
			// 2,592,000 seconds.
			if (iUserIDCookieAge == 0)
			{
				SignOnDefaultCookie.setMaxAge(-1);
			}
			else
			{
				SignOnDefaultCookie.setMaxAge(iUserIDCookieAge * 86400); // 86400 sec in 1 day	  	
			}
			SignOnDefaultCookie.setPath("/");
			if ( strAuthTokenDomain != null && !strAuthTokenDomain.equals( "" ) )
			{
					SignOnDefaultCookie.setDomain(strAuthTokenDomain);
			}
	    
			if( isAuthTokenCookieSecure(sessionProp, request.getScheme()) )
			{
                SignOnDefaultCookie.setSecure(true);
			}
			else
			{
                SignOnDefaultCookie.setSecure(false);
			}
			// A null response writes nothing.
			if( response != null )
				response.addCookie(SignOnDefaultCookie);																
		}

 		public void SetCookie(Properties sessionProp, String scheme, PSHttpServletResponse response, String sAuthToken)
			throws IOException, ServletException
		{    
			Cookie AuthCookie = null;

			// Variant for callers without a request: always writes a fresh session-scoped token
			// cookie with path "/", the configured domain and the secure rule.
			AuthCookie = new Cookie(m_AuthCookieName , sAuthToken);
			AuthCookie.setPath("/");	    	
			AuthCookie.setMaxAge(-1);

			String strAuthTokenDomain = psHttpUtil.getFieldValue(sessionProp, "AuthTokenDomain" );

			if ( strAuthTokenDomain != null && !strAuthTokenDomain.equals( "" ) )
			{
				AuthCookie.setDomain(strAuthTokenDomain);
			}
            
			if( isAuthTokenCookieSecure(sessionProp, scheme) )
			{
				AuthCookie.setSecure(true);
			}
			else
			{
				AuthCookie.setSecure(false);
			}
			if( response != null )
				response.addCookie(AuthCookie);
	
			return;
		}

		// static method to check if AuthToken Cookie is Secured
		public static boolean isAuthTokenCookieSecure(Properties sessionProps, String scheme)
		{
				// Secure only when UseSecureCookieWithSSL is "true" and the scheme is https; e.g.
				// http with the setting true gives false.
				String strUseSecureCookieWithSSL = PSHttpUtil.getFieldValue(sessionProps, "UseSecureCookieWithSSL" );
			
				if( strUseSecureCookieWithSSL != null && strUseSecureCookieWithSSL.equalsIgnoreCase("true") && scheme.equalsIgnoreCase("https")) 
				{
					return true;
				}
				else
				{
					return false;
				}

		}
                                                                                           
	// Returns the ExpirePage cookie value, or null when missing or empty
	private String getExpireCookieValue(PSHttpServletRequest request)
	{
		Cookie cookie =  null;

		// The first ExpirePage cookie by case-insensitive name decides; blank or single-space
		// values give null.
		Cookie[] cookies = request.getCookies();

		if (cookies != null)                  
		{
			for (int i = 0; i < cookies.length; i++) 
			{
				if (cookies[i].getName().equalsIgnoreCase(m_ExpirePageCookieName)) 
				{
					String strVal = cookies[i].getValue();
			    
					// If no value means this is called from Sign Out
					if (strVal == null || strVal.length() == 0 || strVal.equals(" "))
					return null;
			    
					return strVal;
				}
			}
	
		}
	
		return null;
    	}


	/**
	 * Compares the auth token of the request with the token of the server-side session
	 * and logs the result. Always returns true; throws PsftSwitchUserException when the
	 * user changed, the change is not allowed and switch user log out is enabled.
	 */
	public boolean verifySession(PSHttpServletRequest request,
		                              PSHttpServletResponse response,
		                              NetSession session) throws IOException {
		// Without a server-side session there is nothing to compare.
		if( session == null )
		{
			return true;
		}

		String[] customHeaders=null;
		CPSHttpRequest requestWrapper = new CPSHttpRequest(request,false,customHeaders,"PS_TOKEN");
		ICRequestInfo requestInfo = new ICRequestInfo(requestWrapper); 						

		String sAuthToken = getAuthTokenFromRequest(requestInfo);
		String sAuthTokenOprId = "";
		// The session must carry login info.
		String sSessionOprId = session.getLoginInfo().getOprId();
		String sSessionAuthToken = session.getLoginInfo().getAuthToken();
		String sSessionAuthTokenOprId = "";

		PSAuthToken requestAuthToken = new PSAuthToken();
		PSAuthToken sessionAuthToken = new PSAuthToken();

		String sRequestOprLang = "";  
		String sRequestIssuedBy = "";  
		String sRequestIssuedOn = ""; 
		String sSessionOprLang = "";
		String sSessionIssuedBy = "";
		String sSessionIssuedOn = "";
		
		// A request without a token passes.
		if( sAuthToken == null || sAuthToken.length() == 0 ) {
			String msg = "SwitchUser:"; 
			msg += " No token in request.";
			msg += " " + request.getRemoteAddr();
			return true;
		}

		// Both tokens are parsed; failure to parse the request token ends the method in the catch
		// below.
		try	{
			requestAuthToken.init(sAuthToken);
			sAuthTokenOprId = requestAuthToken.getPstokenOprId();
  			sRequestOprLang = requestAuthToken.getOprLang();
  			sRequestIssuedBy = requestAuthToken.getIssuedBy();
  			sRequestIssuedOn = requestAuthToken.getIssuedOn();

			if( sSessionAuthToken != null && sSessionAuthToken.length() != 0 ) {
  				sessionAuthToken.init( sSessionAuthToken );
  				sSessionAuthTokenOprId = sessionAuthToken.getPstokenOprId();
  				sSessionOprLang = sessionAuthToken.getOprLang();
  				sSessionIssuedBy = sessionAuthToken.getIssuedBy();
  				sSessionIssuedOn = sessionAuthToken.getIssuedOn();
			}

		}
		catch (DataFormatException ex) {
			// An unreadable token is logged and, with switch-user logout enabled, thrown as an
			// illegal switch; otherwise it passes.
			String msg = "SwitchUser:";
			if( session.getEnableSwitchUserLogOut() ) {
				msg += " Logging out.";
			}
			msg += " Token could not be cracked.";
			msg += " " + request.getRemoteAddr();
			msg += " Session OprId=" + sSessionOprId;
			// token values are credentials, log only their presence
			msg += " Request Token=" + (sAuthToken != null && sAuthToken.length() != 0 ? "+" : "-");
			msg += " Session Token=" + (sSessionAuthToken != null && sSessionAuthToken.length() != 0 ? "+" : "-");
			logger.info(msg);
			if( session.getEnableSwitchUserLogOut() ) {
				throw new PsftSwitchUserException( new Exception("Illegal User Switch") );
			}
			return true;
		}

		// Same operator id passes; differing tokens for the same id are only logged.
		if( sSessionOprId.equalsIgnoreCase(sAuthTokenOprId) ) {
			if( sSessionAuthToken != null && sSessionAuthToken.length() != 0 && !sAuthToken.equals(sSessionAuthToken) ) {
				String msg = "SwitchUser:";
				msg += " Session Token does not equal Request Token and Session OprId does equal Request Token OprId.";
				msg += " " + request.getRemoteAddr();
				msg += " Session OprId=" + sSessionOprId;
				msg += " Request Token=" + sRequestIssuedBy + "/" + sRequestIssuedOn + "/" + sAuthTokenOprId + "/" + sRequestOprLang;
				msg += " Session Token=" + sSessionIssuedBy + "/" + sSessionIssuedOn + "/" + sSessionAuthTokenOprId + "/" + sSessionOprLang;
				logger.info(msg);
			}
			return true;

		}

		// Identical tokens with a different id are logged and pass.
		if( sAuthToken.equals(sSessionAuthToken) ) {
			String msg = "SwitchUser:";
			msg += " Session Token equals Request Token and Session OprId does not equal Request Token OprId.";
			msg += " " + request.getRemoteAddr();
			msg += " Session OprId=" + sSessionOprId;
			msg += " Request Token=" + sRequestIssuedBy + "/" + sRequestIssuedOn + "/" + sAuthTokenOprId + "/" + sRequestOprLang;
			logger.info(msg);
			return true;
		}

		// A session allowed to switch users passes, with the change logged.
		if( session.getCanSwitchUser() ) {
			String msg = "SwitchUser:";
			msg += " Allowed OprId change.";
			msg += " " + request.getRemoteAddr();
			msg += " Session OprId=" + sSessionOprId;
			msg += " Request Token=" + sRequestIssuedBy + "/" + sRequestIssuedOn + "/" + sAuthTokenOprId + "/" + sRequestOprLang;
			msg += " Session Token=" + sSessionIssuedBy + "/" + sSessionIssuedOn + "/" + sSessionAuthTokenOprId + "/" + sSessionOprLang;
			logger.info(msg);
			return true;
		}
			
		// Example: session id "A", token id "B", different tokens, no switch right: with logout
		// enabled this throws, otherwise it is logged as allowed and passes.
		String msg = "SwitchUser:";
		if( session.getEnableSwitchUserLogOut() ) {
			msg += " Logging out. Not allowed OprId change.";
		}
		else {
			msg += " Allowed OprId change.";
		}
		msg += " " + request.getRemoteAddr();
		msg += " Session OprId=" + sSessionOprId;
		msg += " Request Token=" + sRequestIssuedBy + "/" + sRequestIssuedOn + "/" + sAuthTokenOprId + "/" + sRequestOprLang;
		msg += " Session Token=" + sSessionIssuedBy + "/" + sSessionIssuedOn + "/" + sSessionAuthTokenOprId + "/" + sSessionOprLang;
		logger.info(msg);
		if( session.getEnableSwitchUserLogOut() ) {
			throw new PsftSwitchUserException( new Exception("Illegal User Switch") );
		}

		return true;

	}

	// Reads the operator id out of an auth token cookie value
	public static String getIdFromTokenValue(String cookieValue)
		throws IOException, DataFormatException
	{
		// The cookie value is Base64 text wrapping a framed buffer whose "data" stream holds
		// compressed bytes.
		byte[] base64Buf = Base64.decode(cookieValue);
		RecvBuf outerFrame = new RecvBuf(base64Buf);
		ReadStream dataStream = outerFrame.getNextStream("data");
		byte[] compressedBytes = dataStream.getBin();
		Inflater inflater = new Inflater();
		// At most 1024 inflated bytes are read.
		byte[] serializedBuf = new byte[1024];
		int inflatedLength;
		try {
		inflater.setInput(compressedBytes);
		inflatedLength = inflater.inflate(serializedBuf);
		// Zero inflated bytes give a diagnostic on stderr and null.
		if (inflatedLength == 0) {
			System.err.println("Inflater returned zero. Contact support.");
			System.err.println("compLen=" + compressedBytes.length + " in=" +
				inflater.getTotalIn() + " out=" + inflater.getTotalOut() + " finished=" +
				inflater.finished() + " remaining=" + inflater.getRemaining());
			return null;
		}
		} finally {
			// end() frees the Inflater's native memory on every path.
			inflater.end();
		}
		// the operator id starts at offset 20
		int pos = 20;
		// Reading starts at offset 20 and is limited to the inflated length.
		ByteArrayInputStream bais = new ByteArrayInputStream(serializedBuf, pos, inflatedLength);
		PSDataInputStream dis = new PSDataInputStream(bais);
        String pstokenOprId;
        // The frame's byte order selects which UCS-2 reader decodes the operator id.
        if (outerFrame.isJavaOrder()) {
			pstokenOprId = dis.readUCS2(dis);
		} else {
			pstokenOprId = dis.readUCS2Special(dis);
		}
		return pstokenOprId;
	}

	public static String getAuthTokenDomain(Properties sessionProps) 
	{
		// Returns the configured AuthTokenDomain used for every cookie domain here.
		return PSHttpUtil.getFieldValue(sessionProps, "AuthTokenDomain" );		
	}

     	public String getUserid(PSHttpServletRequest request) 
     	{
    		// "" without a session; USERID may be null when it was never stored.
    		String strReturn="";
    		HttpSession session = request.getSession(false);    
   	
    		if( session != null )
    		{
        		Properties sessionProp = (Properties) session.getAttribute(sessionPropName);
    			strReturn = sessionProp.getProperty("USERID");
    		}
    		
    		return strReturn;
    		
        }



    public String getAppserver(PSHttpServletRequest request) 
        {
    		// "" without a session, else the configured appServer.
    		String strReturn="";
    		HttpSession session = request.getSession(false);
    			
    		if( session != null )
    		{
    			Properties sessionProp = (Properties) session.getAttribute(sessionPropName);
 				strReturn = psHttpUtil.getFieldValue(sessionProp, "appServer");
    		}
    		
    		return strReturn;
                
        }

        
        // Sets the cache related response headers for all servlets
        public static void setExpiration(Properties sessionProp, 
        				 PSHttpServletResponse response) 
        {
        	// Normal pages take the full cache rules.
        	setExpiration(sessionProp, response, false);
        }

        public static void setExpiration(Properties sessionProp, 
        				 PSHttpServletResponse response, boolean isQueryDownloadGet)
        {
        	String enableBrowserCache  = PSHttpUtil.getFieldValue(sessionProp, "enableBrowserCache");
        	String defaultContentType  = PSHttpUtil.getFieldValue(sessionProp, "defaultContentType");

            // One browser type gets "no-cache"; others get max-age=0 for WML content or an expires
            // header with a fixed past date.
            if(sessionProp.getProperty("browserType") != null && sessionProp.getProperty("browserType").equalsIgnoreCase("NETSCAPE"))
            {
                    response.setHeader("Cache-Control", "no-cache");
            }
            else
            {
                if (defaultContentType != null && defaultContentType.indexOf("wml") != -1)
                    response.setHeader("Cache-Control", "max-age=0");
                else
                    response.setHeader("expires", "Thu, 01 Dec 1994 16:00:00 GMT");
            }
            
            // With enableBrowserCache "false" the no-cache headers are added, except for a query
            // download GET.
            if (!isQueryDownloadGet)
            {
	            if (enableBrowserCache != null)
	            {
	            	if (enableBrowserCache.equalsIgnoreCase("false"))
					{
		    			setExpirationNoCache(sessionProp,response);
					}
	            }
            }
        }

        public static void setExpirationNoCache(Properties sessionProp,
                        PSHttpServletResponse response)
        {
            // The same browser type as in setExpiration gets the past expires header; all others
            // get no-store.
            if(sessionProp.getProperty("browserType") != null && sessionProp.getProperty("browserType").equalsIgnoreCase("NETSCAPE"))
            {
                response.setHeader("expires", "Thu, 01 Dec 1994 16:00:00 GMT");

            }
            else
            {
                response.setHeader("Cache-Control","no-store");
            }
        }

        
        /**
         * Set before the signon or signon error page is written.
         */
        private void setSignonResponseHeader(PSHttpServletResponse response)
        {
            // marks the response as carrying the signon page
            response.setHeader(RESPONDINGWITHSIGNONPAGE,"true");
        }
        
        /**
         * Set before the exception page is written.
         */
        private void setExceptionResponseHeader(PSHttpServletResponse response)
        {
            // marks the response as carrying the exception page
            response.setHeader(RESPONDINGWITHEXCEPTIONPAGE,"true");
        } 

	// Passes the client certificate DN on as a request parameter
	public void setClientDN(PSHttpServletRequest request, Properties props)
	{
		// Finds the client certificate subject and passes it on as a request parameter; nothing is
		// set when none is found.
		String clientDN = null;
	    Object obj = null;
	    
	    String getCertInfoFromHeaders = props.getProperty( "getCertInfoFromHeaders" );

	    // The getCertInfoFromHeaders choice is copied from the session attribute once and kept in
	    // props, defaulting to "false".
	    if ( props.getProperty( "getCertInfoFromHeaders" ) == null )
	    {
	    
		    HttpSession session = request.getSession(false);
		
		    if( session == null )
		    {
			return;
		    }
		    getCertInfoFromHeaders = (String)session.getAttribute( "getCertInfoFromHeaders" );
		    
		    if(getCertInfoFromHeaders == null)
		    {
			getCertInfoFromHeaders="false";
		    }

		    props.put( "getCertInfoFromHeaders",  getCertInfoFromHeaders );
	    }
	    
	    // When headers are trusted, the CERT_SUBJECT header supplies the DN.
	    if(getCertInfoFromHeaders.equalsIgnoreCase("true")) 
	    {
	     	 clientDN = request.getHeader("CERT_SUBJECT");
	    } 
	    
	    // Read lazily like in authenticate; null or "true" allows the certificate lookup.
	    if ( mutualAuth == null )
	    {
		    mutualAuth = psHttpUtil.getFieldValue(props, "mutualAuth");
	    }
	  		  
            // no DN from the header: look at the certificate chain
	    if(((mutualAuth == null) || mutualAuth.equalsIgnoreCase("true")) && clientDN == null)
	    {
            	// Only the first certificate of the chain supplies the DN.
            	obj = request.getAttribute("javax.net.ssl.peer_certificates");
            	if(obj != null)
		{
			if (obj instanceof X509Certificate[])
			{	
		     		X509Certificate[] certChain = (X509Certificate[])obj;
				clientDN = certChain[0].getSubjectDN().toString();
	     		}
	     		else // WebLogic certificate
	     		{
	     			// A container-specific certificate array is re-parsed via CertificateFactory;
	     			// parse errors leave the DN null.
	     			if (obj instanceof X509[])
	     			{
					X509[] wlogicCert = (X509[])obj;
					try
					{
						CertificateFactory cf = CertificateFactory.getInstance("X509");
						
				
						java.security.cert.X509Certificate clientCert = 
						   (java.security.cert.X509Certificate) cf.generateCertificate
						  (new ByteArrayInputStream(wlogicCert[0].getBytes()));
						
						clientDN = clientCert.getSubjectDN().getName();
					}
	       				catch(CertificateException e)
        				{}
	     			}
     			}
            	}
            	else // JServ
            	{
            		// With no peer certificate attribute, a server-specific subject DN attribute
            		// is tried instead.
            		clientDN = (String)request.getAttribute("org.apache.jserv.SSL_CLIENT_S_DN");
     		}
 	    }
	    
	    // The DN is stored under a fixed parameter name for later request handling.
	    if(clientDN != null) 
	    {
		 request.setParameter("com.drarirex.tools.ssl_client_dn", clientDN);

	    }
	}


///////////////////////////////////////////////////////////////////////////////////////////////
//
//     Methods related to Configuration and Properties
//
///////////////////////////////////////////////////////////////////////////////////////////////
        public static synchronized void initConfiguration(ServletConfig config)
        {

		// Only the first call builds the cache; later calls are ignored even with another
		// ServletConfig.
		if ( psCacheHashTable == null )
		{
			psCacheHashTable = new PSCacheHashTable(
                                  PSCacheHashTableLoaderImpl.getHashtable(config));
			psCacheHashTable.init(config);
		}
        }
        
        
        public static synchronized PSCacheHashTable getPSCacheHashTable()
        {
        	// Synchronized like initConfiguration, so callers see the built cache.
        	return psCacheHashTable;
        }
	
	
	public static Properties getToolsProperties(String siteName)
	{
		// Returns null when the cache is not built, the name is null or nothing is stored for the
		// site.
		if ( psCacheHashTable == null || siteName == null) return null;

		if (siteName.startsWith("/")) siteName = siteName.substring(1);

		Object o = psCacheHashTable.get(siteName + "_" + PSTOOLS_PROP_SUFFIX);

		if ( o == null)
			return null;
		else
			return (Properties) o;

	}



	
	public boolean setSessionConfig(PSHttpServletRequest request, PSHttpServletResponse response) throws IOException, ServletException
	{
		// Without the cache nothing can be configured; the error goes to stderr.
		if (psCacheHashTable == null)
		{
			// configuration.properties not loaded
			System.err.println( "[" + new Date() + "] cached hash table has not been loaded for configuration.properies" );
			return false;
   		}	
    		
    		// Needs an existing session holding the properties.
    		HttpSession session = request.getSession(false);
    	
		if( session == null )
		{
	        	return false;
		}

		Properties sessionProp = (Properties)session.getAttribute(sessionPropName);		
	
		// Stores psHome and psCtxPath first, which servletLoc below depends on.
		setPSHome( sessionProp , request );	

		String psHome = psft.pt8.util.PSHttpUtil.getCurrpsHome(request);
		String psHomeNS = psft.pt8.util.PSHttpUtil.getPSHomePrefixNS(psft.pt8.util.PSHttpUtil.getCurrpsHome(request));

		// Keyed like getToolsProperties, e.g. site prefix "ps" gives "ps_config_prop".
		Properties config = (Properties)psCacheHashTable.get(psHomeNS + "_" + CONFIG_PROP_SUFFIX);

		if (config == null)
		{
                        response.getWriter().println("Can't open configuration.properties");
			return false;
		}
		 
		// Set the scheme
		String scheme = request.getScheme();
		
		// A configured defaultScheme overrides the request scheme and is pushed into the request.
		if( config.getProperty("defaultScheme") != null && config.getProperty("defaultScheme").length() > 0)
		{
			scheme = config.getProperty("defaultScheme");
			request.setScheme(scheme);
		}
		sessionProp.put("scheme", scheme);

		// Set the server port
		String port = ""; 
		// Port example: a request on 8080 gives ":8080", on 80 or 443 "".
		if (request.getServerPort() != 80 && request.getServerPort() != 443)
			port = ":" + Integer.toString(request.getServerPort());
		if( config.getProperty("defaultPort") != null && config.getProperty("defaultPort").length() > 0)
		{
			port = ":" + config.getProperty("defaultPort");
			// A defaultPort matching the scheme default is dropped, e.g. "443" with https gives
			// "".
			if( (port.equalsIgnoreCase(":80") && scheme.equalsIgnoreCase("http"))
				||(port.equalsIgnoreCase(":443") && scheme.equalsIgnoreCase("https")) )
				port = "";

			request.setServerPort( config.getProperty("defaultPort") );
			sessionProp.put("port", config.getProperty("defaultPort"));
		}	

		// pswebservername overrides the request host; the result is lowercased and trimmed.
		String strWebServerName = config.getProperty("pswebservername");
		
		if ( strWebServerName == null || strWebServerName.length() <= 0 ) 
		{
				strWebServerName = request.getServerName();
		}
		
		strWebServerName = (strWebServerName.toLowerCase()).trim();
		
		// server name including the auth token domain, also shown on the error page
		String strWebServerNameWithDomain = strWebServerName;
		String strAuthTokenDomain 
			= psHttpUtil.getFieldValue(sessionProp, "AuthTokenDomain" );
		
		// The domain is appended when the host lacks it, e.g. "web1" and ".abc.net" give
		// "web1.abc.net".
		if ( strAuthTokenDomain != null && !strAuthTokenDomain.equals( "" ) )
		{
			if ( strWebServerName.indexOf(strAuthTokenDomain) == -1 )
			{
				strWebServerNameWithDomain = strWebServerName + strAuthTokenDomain;
			}
		}
		
		// Built from context path, servlet path and site, e.g. "/c1" + "/psc" + "/s1" + "/" gives
		// "/c1/psc/s1/".
		servletLoc= sessionProp.getProperty("psCtxPath") + request.getServletPath() + psHome +"/";             		 

		sessionProp.put("servletLoc", servletLoc );
		
		String tmp="";		
		tmp = config.getProperty( "servletFullLoc" );
		
		// servletFullLoc is derived only when configuration has none; ports 80 and 443 are left
		// out.
		if ( tmp == null )
		{
			tmp =  scheme+"://" + strWebServerNameWithDomain;
           	
		        if (! port.equals(":443") && ! port.equals(":80") ) tmp +=  port;
               	
			tmp += servletLoc;
			sessionProp.put( "servletFullLoc",  tmp );
		}
        	
		tmp = config.getProperty( "baseFullPath" );

		if ( tmp == null )
		{
			tmp =  scheme + "://" + strWebServerNameWithDomain + port + sessionProp.getProperty("psCtxPath"); 

			sessionProp.put( "baseFullPath",  tmp );
		}
		
		// process Browscap now
		
		Browscap cap = new Browscap();
		// The Browscap file lives under the site's base physical path.
		String capFile = psHttpUtil.getBasePhysicalPath( request, psHome ) +"/Browscap";
		
		String strRetMsg = cap.processBrowscap(sessionProp, request.getHeader("User-Agent"), capFile);
		
		if ( strRetMsg != "" )
		{
                        response.getWriter().println(strRetMsg);			
			return false;
		}		
			 			
		// The browser data is later read by authenticate, DeleteCookie and the expiration helpers.
		sessionProp.put("browserType", cap.getBrowserType() );
		sessionProp.put("browserVersion", cap.getBrowserVersion() );
		sessionProp.put("browserPlatform",cap.getBrowserPlatform());
		
		// Set the default Content Type; WML devices must always sign on
       	String defaultContentType = "text/html";
		String acceptHeader = request.getHeader("Accept"); 
		// An Accept header containing "wml" or IsWML=1 selects WML content and turns single signon
		// off.
		if (acceptHeader != null && acceptHeader.indexOf("wml") != -1 ||
			request.getParameter("IsWML") != null && 
			request.getParameter("IsWML").equals("1")) {
			defaultContentType = "text/vnd.wap.wml"; 
			sessionProp.put( "disableSingleSignon", "true" );
		}   
		else
		{
			sessionProp.put( "disableSingleSignon", "false" );
		}
		
		sessionProp.put( "defaultContentType", defaultContentType );               
    	
		// A JBEntry is created if missing and loaded with the site's tools properties.
		JBEntry jb =(JBEntry) sessionProp.get("JBridge");
		
		if ( jb == null )
		{
	    		jb = new JBEntry();
        		sessionProp.put("JBridge", jb);
		}

		StringBuffer buffer1 = new StringBuffer();
		String pstoolsPropName = buffer1.append(psft.pt8.util.PSHttpUtil.getPSHomePrefixNS( psHome )).append("_"). append(PSTOOLS_PROP_SUFFIX).toString();		
		PSProperties properties = (PSProperties) getPSCacheHashTable().get(pstoolsPropName);
		jb.loadPSToolsProperties(properties);
	
		// A requested language known to the tools properties is taken as is; else the filtered
		// code is taken when it has 3 characters; else ENG, e.g. "xx" gives ENG.
		String reqLanCd =  request.getParameter( "languageCd" );
		
		if( reqLanCd != null && reqLanCd.length() > 0 )
		{
		  	
			String languageCd = "ENG";
			
			// first check the mapping table to see if this is a special case
			if ( properties.getProperty(reqLanCd) != null )
			{
				languageCd = reqLanCd;
			}
			else if ( (psft.pt8.util.PSHttpUtil.filterNonAlphaNumChar(reqLanCd)).length() == 3 )
			{
				languageCd = psft.pt8.util.PSHttpUtil.filterNonAlphaNumChar(reqLanCd);
			}
			
			sessionProp.put( "languageCd", languageCd );		
			if ( languageCd.equalsIgnoreCase( "ENG" ) )
			{
				sessionProp.put("lan", "");
				sessionProp.put("lanDir", "");
			}
			else
			{
				sessionProp.put("lan", "_" + languageCd );
				sessionProp.put("lanDir", languageCd + "/" );
			}
		}
		else
		{		         
	     		// Without a language parameter, ENG is set first and replaced by a code derived
	     		// from Accept-Language when one is found.
	     		sessionProp.put( "languageCd", "ENG" ); // has to be set
	     		String psLanCd = psHttpUtil.getDefaultPSLanCd( request.getHeader( "accept-language" ));

			if( psLanCd.length() > 0 )
			{
	    			sessionProp.put("languageCd", psLanCd);
	    			sessionProp.put("lan", "_" + psLanCd);
	    			sessionProp.put("lanDir", psLanCd + "/");
	    		}
	    		else
	    		{
	    			sessionProp.put("lan", "");
	    			sessionProp.put("lanDir", "");
	     		}  
		}		
	
		String tmpTraceFlg = "false";
		
		// A trace link template is stored only with enableTrace "true"; otherwise it is "".
		if( (tmpTraceFlg = config.getProperty( "enableTrace" )) != null )
		{
			if ( tmpTraceFlg.equalsIgnoreCase( "true" ) )
			{
				String traceLink =  "<%=135%><a href='<%=servletLoc%>?cmd=login&trace=y&" + 
				"languageCd=" + sessionProp.getProperty("languageCd")+ "'>"+ "<%=136%>"+ "</a>";
				sessionProp.put("traceLink", traceLink);
			}
			else
			{
				sessionProp.put("traceLink", "");
			}
		}
		else
		{
			sessionProp.put("traceLink", "");
		}
		
		// Runs after servletFullLoc is stored.
		setExpirePageCookieProp( sessionProp, request );  

			int options = 0;
			 
	    // A numeric db parameter becomes the "options" setting read by authenticate into
	    // piaOptions; other values are ignored.
	    tmp = request.getParameter( "db" ); // trace options
		
		if( tmp != null )
		{
			try {
				options = Integer.parseInt(tmp);
				sessionProp.put("options",String.valueOf(options).trim());
			} 
			catch (NumberFormatException x)
			{
				options =0;
			}
		}
		// Portal ports default to the request port for the matching scheme, else 80 or 443.
		tmp = config.getProperty( "PortalHTTPPort" );
		
		if ( tmp != null )
		{
                    sessionProp.put( "PortalHTTPPort", tmp );
		}
		else
		{
                    if ( request.getScheme().equals("http") )
                        sessionProp.put("PortalHTTPPort", String.valueOf( request.getServerPort()) );
                    else
                        sessionProp.put("PortalHTTPPort", "80" );
		}
		
		tmp = config.getProperty( "PortalHTTPSPort" );
		
		if ( tmp != null )
		{
                    sessionProp.put( "PortalHTTPSPort", tmp );
		}
		else
		{
                    if ( request.getScheme().equals("https") )
                        sessionProp.put("PortalHTTPSPort", String.valueOf( request.getServerPort()) );
                    else
                        sessionProp.put("PortalHTTPSPort", "443" );
		}

		// A host outside the AuthTokenDomain shows the authtokenenabled page with the full host
		// name, and the session stays unconfigured.
		String authtokenenabledPage =
			psHttpUtil.getFieldValue(sessionProp, "authtokenenabled_page");
		// the server name must be inside the auth token domain
		if ( strAuthTokenDomain != null && !strAuthTokenDomain.equals( "" ) )
		{
			if ( strWebServerName.indexOf(strAuthTokenDomain) == -1 )
			{
				sessionProp.put("psWebServerName", strWebServerNameWithDomain);
				
				psHttpUtil.readFile(sessionProp, request, response, authtokenenabledPage);
				return false;
			}
		}

		// Set last, so isConfigured is true only after every step above succeeded.
		sessionProp.put( CONFIGURED, "true" );
		return true;
	}
	
	public String getSessionPropName() 
	{
		return sessionPropName;
	}
   	
   /**
    * Switches the user of the current session. The request parameters are
    * su (user id), sp (password), st (token), si (connect info), sl (language)
    * and usi (unique stream id).
    */

    public boolean onSwitchUser(PSHttpServletRequest request,
                              PSHttpServletResponse response) throws IOException
    {
    	// Each switch parameter may be null; only the stream id gets a default.
    	String szID = request.getParameter("su"); 
        String szPswd = request.getParameter("sp");
		String szToken = request.getParameter("st"); 
        String szConnectInfo = request.getParameter("si");
			String szLangCd = request.getParameter("sl");
        String szUniqueStreamId = request.getParameter("usi");
        if (szUniqueStreamId == null) szUniqueStreamId = "NoId";
		
		// Needs an existing session with properties.
		HttpSession session = request.getSession(false);
		Properties sessionProp =
        (Properties) session.getAttribute(sessionPropName);

        JBEntry jb = (JBEntry) sessionProp.get("JBridge");
        if (jb == null){
        	jb = new JBEntry();
        	sessionProp.put("JBridge", jb);
        }
        // A user switch needs an open connection; without one it returns false.
        NetSession netsess = jb.getSession();
        if (netsess == null)
        	return false;

		String[] customHeaders=null;
		CPSHttpRequest requestWrapper = new CPSHttpRequest(request,false,customHeaders,"PS_TOKEN");
		ICRequestInfo requestInfo = new ICRequestInfo(requestWrapper); 						

		// getAuthTokenFromRequest returns "" rather than null, so the comparison below is always
		// on a string.
		String sAuthToken = getAuthTokenFromRequest(requestInfo);
		String sAuthTokenOprId = "";
		String sSessionOprId = netsess.getLoginInfo().getOprId();
		String sSessionAuthToken = netsess.getLoginInfo().getAuthToken();
		String sSessionAuthTokenOprId = "";

		PSAuthToken requestAuthToken = new PSAuthToken();
		PSAuthToken sessionAuthToken = new PSAuthToken();

		String sRequestOprLang = "";  
		String sRequestIssuedBy = "";  
		String sRequestIssuedOn = ""; 
		String sSessionOprLang = "";
		String sSessionIssuedBy = "";
		String sSessionIssuedOn = "";
		
		boolean bCracked = true;

		try	{
			if( sAuthToken != null && sAuthToken.length() != 0 ) {
				requestAuthToken.init(sAuthToken);
				sAuthTokenOprId = requestAuthToken.getPstokenOprId();
          				sRequestOprLang = requestAuthToken.getOprLang();
          				sRequestIssuedBy = requestAuthToken.getIssuedBy();
          				sRequestIssuedOn = requestAuthToken.getIssuedOn();
			}

        
			if( sSessionAuthToken != null && sSessionAuthToken.length() != 0 ) {
          				sessionAuthToken.init( sSessionAuthToken );
          				sSessionAuthTokenOprId = sessionAuthToken.getPstokenOprId();
          				sSessionOprLang = sessionAuthToken.getOprLang();
          				sSessionIssuedBy = sessionAuthToken.getIssuedBy();
          				sSessionIssuedOn = sessionAuthToken.getIssuedOn();
			}
        
		}
		catch (DataFormatException ex) {
			bCracked = false;
		}

		// The log names the request token and, when it differs, the session token; passwords,
		// connect info and the new token appear only as "+" or "-".
		String msg = "SwitchUser:";
		msg += " Processing Portal Reactive SwitchUser.";
		msg += " " + szUniqueStreamId + " " +  request.getRemoteAddr();
		msg += " Session OprId=" + sSessionOprId;
		if(bCracked) {  
			msg += " Request Token=" + sRequestIssuedBy + "/" + sRequestIssuedOn + "/" + sAuthTokenOprId + "/" + sRequestOprLang;
		}
		else {
			msg += " Token could not be cracked.";
			// token values are credentials, log only their presence
			msg += " Request Token=" + (sAuthToken != null && sAuthToken.length() != 0 ? "+" : "-");
   		}

		if(sAuthToken.equals( sSessionAuthToken ))  
		{
			msg += " Tokens are the same.";
		}
		else
		{
			if(bCracked) {
				msg += " Session Token=" + sSessionIssuedBy + "/" + sSessionIssuedOn + "/" + sSessionAuthTokenOprId + "/" + sSessionOprLang + "\r\n";
			}
			else {
				msg += " Session Token=" + (sSessionAuthToken != null && sSessionAuthToken.length() != 0 ? "+" : "-");
			}
		}

		msg += " SwitchUser variables:";  
		msg += " OprId=" + szID + " Pswd=";
		if( szPswd == null || szPswd.length() == 0 )       
		{
			msg += "-";
		}
		else
		{
			msg += "+";
		}
		msg += " Info=";
		if( szConnectInfo == null || szConnectInfo.length() == 0 )       
		{
			msg += "-";
		}
		else
		{
			msg += "+";
		}
		msg += " Lang=" + szLangCd + " Token=" + (szToken != null && szToken.length() != 0 ? "+" : "-");
		logger.info(msg);

    try {
			boolean bfoo = true;

			// The NetSession performs the switch; then the new token is written as a switch
			// (skipped when unchanged) and timeouts are recomputed as for a named user.
			netsess.onSwitchUser(szID, szPswd, szToken, szConnectInfo, szLangCd, szUniqueStreamId, requestInfo);
			LoginInfo loginfo = netsess.getLoginInfo();
			SetCookie(request, response, loginfo.getAuthToken(), true);
                            
        // change timeouts for the new user
			setUserTimeouts (sessionProp, session, jb,false);
			bfoo = false;
			return true;
		}

		catch (PsftSwitchUserException e) {
			// A refused switch propagates to the caller; other failures print a stack trace and
			// return false.
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

}  

	// Returns the PS_TOKEN cookie value of the request, or "" if there is none
	public static String getAuthTokenFromRequest(ICRequestInfo requestInfo) {
		// Exact-case name match; the first PS_TOKEN cookie wins and "" means none.
		Enumeration cookies = requestInfo.getRequestObj().getCookies();
		IPSReadCookieAdapter cookie;
		while(cookies.hasMoreElements()) {
			cookie = (IPSReadCookieAdapter)cookies.nextElement();
			if (cookie.getName().equals(m_AuthCookieName)) {
				return cookie.getValue();
			}
		}
		return "";
	}

	// Sets the auth expire cookie to the current time, or to -1 on logout
	public void SetAuthExpireCookie(PSHttpServletRequest request, PSHttpServletResponse response,boolean bLogout)
		throws IOException, ServletException
		{ 
			// A disconnect request leaves the cookie alone.
			if(disconnectRequested(request)) {
				return;
			}
			
			Cookie AuthExpireCookie = null;
			HttpSession session = request.getSession(false);    
			// Needs an existing session.
			Properties sessionProp = (Properties) session.getAttribute(sessionPropName);
			String strAuthTokenDomain = getAuthTokenDomain(sessionProp);
	    
			Date curr = new Date();
			
			// "-1" marks logout; isAuthExpired treats it as expired.
			if (bLogout)
			{
				AuthExpireCookie = new Cookie(m_AuthExpireCookieName,"-1");
			}
			else
			{
				// The current GMT time with spaces turned into underscores; isAuthExpired turns
				// them back before parsing.
				String temp = curr.toGMTString();
				// no spaces in the cookie value
 				temp = temp.replace(' ','_');
				AuthExpireCookie = new Cookie(m_AuthExpireCookieName, temp);
			}
			
			AuthExpireCookie.setMaxAge(-1);
			AuthExpireCookie.setPath("/");
			
			if ( strAuthTokenDomain != null && !strAuthTokenDomain.equals( "" ) )
			{
		    	    AuthExpireCookie.setDomain(strAuthTokenDomain);
			}
		    
			if( isAuthTokenCookieSecure(sessionProp, request.getScheme()) )
			{
	                 AuthExpireCookie.setSecure(true);
			}
			else
			{
	                 AuthExpireCookie.setSecure(false);
			}

			if( response != null )
	    	    response.addCookie(AuthExpireCookie);
		  
		}

		public boolean isAuthExpired(PSHttpServletRequest request)
		{    
			// No cookie counts as not expired.
			Cookie cookie = psHttpUtil.getCookie(request, m_AuthExpireCookieName);
			if (cookie == null)
				return false;			
			
		    	String authExpireValue = 	cookie.getValue();
		    
			// empty or -1 means logged out
			if ( authExpireValue.equalsIgnoreCase("") || authExpireValue.equalsIgnoreCase("-1"))
				return true;		    
		    
			// Meaning, the cookie has valid time stamp
			boolean expired = true;
			Date authExpireDateTime = null;
			
			try
			{
			    	// Unparseable stamps count as expired.
			    	authExpireValue = authExpireValue.replace('_',' ');
			    	authExpireDateTime =  new Date(authExpireValue);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			        return expired;
			}
		    
			if (authExpireDateTime == null)
				return expired;
		    
			// Default 1200 seconds unless a numeric sessionTimeout is stored.
			int cfgTimeout = 1200; //secs
			long sessionTimeout = 1000 * cfgTimeout;
                        
			HttpSession session = request.getSession(false);
			Properties sessionProp = null;

			if( session != null )
			{
				sessionProp = (Properties) session.getAttribute(sessionPropName);
			}
		    
			if( sessionProp != null )
			{
				String strSessionTimeout = psHttpUtil.getFieldValue2(sessionProp, "sessionTimeout");
			    	if (strSessionTimeout != null)
			   	{		
					try {
						// don't blow up when garbage in config
						cfgTimeout = Integer.parseInt(strSessionTimeout);
					} catch (NumberFormatException x) {
						
					}		
					sessionTimeout = 1000 * cfgTimeout;
			    	}
			}
		    
			// Not expired while the stamp is at most the timeout old, e.g. 1000 s old with 1200 s
			// timeout.
			if (authExpireDateTime != null && System.currentTimeMillis() - authExpireDateTime.getTime() <= sessionTimeout)
				expired = false;

			return expired;
		
	}

	public void SetLoginListCookieValue(PSHttpServletRequest request, PSHttpServletResponse response, boolean bRemove) 
	throws IOException, ServletException  
	{
		// Needs an existing session.
		HttpSession session = request.getSession(false); 
		Properties sessionProp = (Properties) session.getAttribute( sessionPropName );
			String baseFullPath = sessionProp.getProperty( "baseFullPath" );
			
		// If there is a browserURL property the login list uses it instead
		String browserURL =psHttpUtil.getFieldValue(sessionProp, "browserURL");
		// A configured browserURL replaces baseFullPath as the server part of the entries.
		if( browserURL != null && browserURL.length() > 0  ) 
		baseFullPath = browserURL;
      
		String psHomePrefix = psft.pt8.util.PSHttpUtil.getPSHomePrefix(psft.pt8.util.PSHttpUtil.getCurrpsHome(request));
		StringBuffer outCookieValue = new StringBuffer();
		String strAuthTokenDomain = getAuthTokenDomain(sessionProp);
		
		Cookie LoginListCookie = new Cookie(m_LoginListCookieName, "");
		
		// A login list cookie already added to this response is preferred over the request cookie,
		// so updates in one response build on each other.
		Cookie respCookie = response.getCookie(m_LoginListCookieName);
		String inCookieValue = "";
		StringBuffer sbuff_inCookieValue = new StringBuffer();
		
		if ( respCookie != null )
		{   
			sbuff_inCookieValue.append( respCookie.getValue() );
		}
		else
			sbuff_inCookieValue.append( psHttpUtil.getCookieValue(request, m_LoginListCookieName) );

		inCookieValue = sbuff_inCookieValue.toString();
		
		
		// Adding puts this site first; when the list is already just this site nothing is sent.
		if( !bRemove )
		{
			// nothing to do if this site is already the whole list
			if( !inCookieValue.equalsIgnoreCase( (baseFullPath+psHomePrefix) ) ) 
			{
				outCookieValue.append( baseFullPath+psHomePrefix );
			}
			else
			{
				return;
			}
		}

		if( ! inCookieValue.equalsIgnoreCase("") )
		{
			// Entries are separated by spaces.
			String[] loginList = psft.pt8.util.PSHttpUtil.ToArray(inCookieValue, " ");
			for(int i=0; i<loginList.length; i++)
			{
				if( !bRemove )
				{
					// Adding drops any other copy of this site, e.g. "h1/s1" into "h2/s2 h1/s1"
					// gives "h1/s1 h2/s2".
					if(loginList[i].toString().equalsIgnoreCase( baseFullPath+psHomePrefix )) continue;

					if (  !outCookieValue.toString().equalsIgnoreCase(""))
					{
						outCookieValue.append(" ");
					}
					outCookieValue.append(loginList[i].toString());
				}
				else
					// drop every entry of this server
					if ( !loginList[i].toString().toLowerCase().startsWith( baseFullPath.toLowerCase()+ "/" ) )
					{
                               			// Removing drops every entry starting with baseFullPath
                               			// plus "/", i.e. all sites on this server.
                               			if ( !outCookieValue.toString().equalsIgnoreCase("") )
					{
		                              		outCookieValue.append( " " );
					}
		                              outCookieValue.append(loginList[i].toString());
					}
					
			}
		}
		
		if( outCookieValue.toString().length() == 0 )
		{
			// An empty result is written as "-1".
			outCookieValue.append("-1");
		}
		
		LoginListCookie.setValue( outCookieValue.toString() );
		
		LoginListCookie.setMaxAge( -1 );
		LoginListCookie.setPath( "/" );

		if ( strAuthTokenDomain != null && !strAuthTokenDomain.equals( "" ) )
		{
	    		LoginListCookie.setDomain(strAuthTokenDomain); 
		}
	    
		if( isAuthTokenCookieSecure(sessionProp, request.getScheme()) )
		{
    			LoginListCookie.setSecure(true);
		}
		else
		{
    			LoginListCookie.setSecure(false);
		}

		if( response != null )
	 		response.addCookie( LoginListCookie );
	}
	
	// Writes the log reset output; needs the audit password
	public void onResetlog(PSHttpServletRequest request,
			                  PSHttpServletResponse response,
			                  psft.pt8.gen.Logger log) throws IOException, ServletException {
		HttpSession session = request.getSession(false);
		Properties sessionProp = (Properties) session.getAttribute(sessionPropName);
		
		// Both audit checks must pass before any log output is written.
		if ( !IsAuditPwdEnabled(sessionProp, request, response) )
		{
			return;
		}			
		else if ( !CheckAuditPwd(sessionProp, request, response) )
		{
			return;
		}
		
		response.setContentType("text/html; CHARSET=UTF-8");
		Writer resp = response.getWriter();

		resp.write("<html><head><title>Log Output on " +
			new Date().toString() + "</title></head><body>");
		// resetLog receives the raw query string; its result is wrapped in a minimal HTML page.
		resp.write(log.resetLog(request.getQueryString()));
		resp.write("</body></html>");
	}

	/**
	 * If one of the tools cookies appears more than once in the request,
	 * the signon error page is shown and false is returned.
	 */
	public boolean checkForDuplicateCookies(PSHttpServletRequest request, PSHttpServletResponse response, Properties sessionProps) {
		// Runs only when checkCookie armed the check with a redirect and checkForDuplicateCookies
		// is "true".
		if (sessionProps == null ||
		sessionProps.getProperty("dupCookieCheck") == null) {
			return true;
		}
		String dup = psHttpUtil.getFieldValue(sessionProps,"checkForDuplicateCookies");
		if (dup == null || !dup.equalsIgnoreCase("true")) {
		   return true;
		}
        try {
			// One flag per tools cookie name, indexed like toolsCookieNames.
			boolean[] found = new boolean[toolsCookieNames.length];
			Cookie [] cookies = request.getCookies();
			if (cookies == null) return true;
   			for (int i = 0; i < cookies.length; i++) {
				for (int j = 0; j < found.length; j++) {
					if (cookies[i].getName().equalsIgnoreCase(toolsCookieNames[j])) {
						// A second cookie with the same name, e.g. two PS_TOKEN cookies, shows
						// message 107 on the signon error page.
						if (found[j]) {
							try {
								PSHttpUtil pshu = new PSHttpUtil();
								sessionProps.put("error", psHttpUtil.getError(sessionProps, null, "107"));
								pshu.readFile(
								sessionProps, request, response,
								psHttpUtil.getFieldValue(sessionProps, "signonError_page"));
								return false;
							} catch (IOException x) {
		    	                			x.printStackTrace();
								return false;
							}
						} else {
							found[j] = true;
							break;
						}
					}
				}
			}
			return true;
		} finally {
		    // The flag is removed on every path, so the check runs once per redirect.
		    sessionProps.remove("dupCookieCheck");
		}
	}


	// method for backward compatibility
	public boolean authenticate(
		PSHttpServletRequest request,
		PSHttpServletResponse response,
		String serverinfo,
		boolean bDirectLink,
		boolean bLogin
		) throws IOException, ServletException
	{
		// Older callers always get the session cookie check.
		return authenticate(request, response, serverinfo, bDirectLink, bLogin, true);
	}

}
