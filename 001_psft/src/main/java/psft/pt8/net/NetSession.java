/*
 * Wraps one client connection to an application server reached through Jolt. Each constructor
 * stores the login and connect details, applies timeout overrides from properties, and calls
 * connect, which runs a CertificateService request and records the certificate and LoginInfo in
 * the objects table. Jolt connections are borrowed lazily in getJoltSession from one static
 * JoltSessionPool, whose dynamic or static mode is fixed at class load; releaseSession,
 * removeSession and endSession give them back or end them. deserializeUserContextDelta reads a
 * fixed-order stream of user data, checks it against the previous login and the current request's
 * token for illegal user switches, and on acceptance replaces the session's login, trace and
 * switch-user state.
 */
package psft.pt8.net;

import bea.jolt.JoltException;
import bea.jolt.JoltSession;
import bea.jolt.JoltSessionAttributes;
import bea.jolt.SessionException;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

import psft.pt8.auth.PSAuthenticator;
import psft.pt8.cache.UserInfo;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.manager._UserInfoCacheManager;
import psft.pt8.definitions.GenParms;
import psft.pt8.gen.PsftSwitchUserException;
import psft.pt8.util.Escaper;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStatusBlockList;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PSAuthToken;
import psft.pt8.util.PSProperties;

/**
 * Interface to Jolt Sessions.
 */
public class NetSession implements Serializable
{
  static final boolean DEBUG = false;
  static final boolean DEBUG_ERROR = true;

  /**
   * Default client name; initUserName also uses it as the Jolt user name when the login has no
   * operator ID.
   */
  static final String JC_MACHINE_NAME = "JavaClient";

  /**
   * initUserName cuts longer operator IDs to this length, so a 35-character ID keeps only its
   * first 30 characters.
   */
  static final int MAXTIDENT = 30;  // maximum user ID length [Jolt]

  /**
   * Receives the SwitchUser diagnostic messages built in deserializeUserContextDelta.
   */
  private static final Logger logger =
      Logger.getLogger (NetSession.class.getName ());

  //**********************************************************
  // Jolt Pooling parameters, these are not meant to be changed by the user
  //**********************************************************
  protected static boolean dynamicPooling;

  /**
   * Runs once at class load, before the pool initializer below, because static initializers
   * execute in source order. Any value other than a case-insensitive "true", including null, gives
   * static pooling.
   */
  static
  {
    // If the Jolt pooling parameter is set to true, then enable dynamic
    // pooling.
    // If not, set the connection pooling to static.

    if (LoginInfo.getJoltPooling () != null &&
        LoginInfo.getJoltPooling ().equalsIgnoreCase ("true"))
      dynamicPooling = true;
    else
      dynamicPooling = false;
  }

  /**
   * One pool shared by every NetSession in the JVM; its size and mode are fixed when the class
   * loads.
   */
  private static JoltSessionPool sessionPool;

  /**
   * Must come after the block that sets dynamicPooling, because it reads that flag.
   */
  static
  {

    // Initialize JoltSessionPool with the maximum pool size; the pool is
    // dynamic only if the dynamicPooling parameter is set to true.
    sessionPool =
	new JoltSessionPool (LoginInfo.getMaxPoolSize (), dynamicPooling);
  }

  //**********************************************************

  // send operation default timeout
  protected int sendTimeout = 10;

  // receive of data default timeout
  protected int receiveTimeout = 120;

  // network disconnect default timeout in case of inactivity
  protected int idleTimeout = 0;

  /**
   * Passed to CertificateService and to the pool. It is never null after construction, because
   * every constructor falls back to JC_MACHINE_NAME.
   */
  protected String m_clientName = null;
  /**
   * Overwritten by each user context delta, even one that the switch check later rejects.
   */
  protected String m_signonDttm = "";
  protected String m_webServerName = "";
  /**
   * Trace levels given at construction. An accepted delta either replaces them or ORs the server's
   * values into them, depending on bFlagsSerialized.
   */
  protected int m_traceSQL = 0;
  protected int m_tracePC = 0;
  protected int m_tracePPR = 0;
  protected int m_tracePIA = 0;
  /**
   * Copied from the stream's switching flag. While it is true, the five m_Switch fields below hold
   * the values that getSwitchInfo encodes.
   */
  protected boolean m_bSwitchingUser = false;
  protected String m_SwitchID = "";
  protected String m_SwitchPswd = "";
  protected String m_SwitchToken = "";
  protected String m_SwitchInfo = "";
  protected String m_SwitchLang = "";
  /**
   * Stream identifier from the last accepted delta, or "NoId" when that stream ended before the
   * field.
   */
  protected String m_sUniqueStreamId = "";
  /**
   * Auth token held by the previous LoginInfo when the last delta was accepted, kept so that
   * restoreOldLoginInfoAuthToken can put it back.
   */
  protected String m_sOldLoginInfoAuthToken = "";
  /**
   * Server-granted permission which, together with a switch request, lets a delta change the
   * operator ID without being refused.
   */
  protected boolean m_bCanSwitchUser = false;
  /**
   * When true, an illegal switch found in deserializeUserContextDelta throws
   * PsftSwitchUserException. When false, the switch is only logged and then accepted.
   */
  protected boolean m_bEnableSwitchUserLogOut = true;

  // True if connecting, false otherwise.
  protected boolean m_bInConnect = false;

  /**
   * Shared escaper for the URL-encoded values built in getSwitchInfo.
   */
  private static Escaper m_URLEscaper = new Escaper (Escaper.URL);

  /**
   * Set through setReactivePortalSwitchUser. It counts like the stream's switching flag when
   * deciding whether an operator ID change is allowed.
   */
  private boolean bReactivePortalSwitchUser = false;

  /**
   * Becomes true once any trace getter is called. After that, deltas overwrite the trace levels
   * instead of OR-ing into them.
   */
  private boolean bFlagsSerialized = false;
  /**
   * Password expiry state, expiry days and result document from the last accepted delta, also
   * copied into the new LoginInfo.
   */
  private boolean bPwdExpired = false;
  private int nPwdDaysLeft = 0;
  private String strResultDoc = "";
  /**
   * Flag that is only read and written through get_IsCertSvc and set_IsCertSvc.
   */
  protected boolean m_bInCertSvc = false;

  public boolean get_IsCertSvc()
  {
    return m_bInCertSvc;
  }
  public void set_IsCertSvc(boolean bInCertSvc)
  {
    m_bInCertSvc = bInCertSvc;
  }
  /**
   * Marked transient, so after deserialization both hooks are null until setPerf is called again.
   */
  private transient IPSPerf m_perf = null;
  private transient PIAPerfEnv m_perfenv = null;
  /**
   * Jolt connection currently borrowed from the pool. It is null until getJoltSession obtains one,
   * and again after a release, removal or endSession.
   */
  private JoltSessionWrapper joltSessionW = null;
  private JoltSessionAttributes attributes = null;
  /**
   * Server string of the borrowed connection's domain, recorded in getJoltSession and parsed by
   * getCurrentAppServer.
   */
  protected String appsrvDomain = "";
  private LoginInfo loginInfo = null;
  /**
   * Source of the external connect blob. When it is null, connect sends no blob.
   */
  private ExternalConnectInfo joltCi = null;
  protected byte [] externalConnectBlob = null;
  /**
   * Request whose auth token deserializeUserContextDelta checks. connect hands it to
   * CertificateService and then clears it; setCurrentRequestInfo replaces it.
   */
  private ICRequestInfo requestInfo = null;
  private JBStatusBlockList listGlobalBlocks = null;
  /**
   * Per-session store keyed by strings. connect and accepted deltas keep the "LoginInfo" and
   * "LoginCert" entries current, and deserializeUserContextDelta reads "LoginInfo" as the previous
   * login.
   */
  Hashtable objects = new Hashtable();
  /**
   * User preference name/value pairs merged in from each accepted delta. Entries are added or
   * replaced here but never removed.
   */
  Hashtable userOptObjects = new Hashtable ();

  // A ServiceMessageHandler that allows requests for services
  // before the session is completely set up.
  protected static ServiceMessageHandler certHandler;

  /**
   * On garbage collection, static pooling ends the Jolt connection outright, while dynamic pooling
   * returns it to the shared pool.
   */
  protected void finalize () throws Throwable
  {
    if (!dynamicPooling) endSession ();
    else
      releaseSession ();
    super.finalize ();
  }

  /**
   * The handler is static, so it applies to every later connect in the JVM. The previous handler
   * is returned so a caller can restore it.
   */
  public static ServiceMessageHandler setCertHandler (ServiceMessageHandler h)
  {
    ServiceMessageHandler oldHandler = certHandler;
    certHandler = h;
    return oldHandler;
  }

  // This constructor allows a FW to specify the client name
  public NetSession (LoginInfo li, ExternalConnectInfo joltConnectInfo,
                     String clientName, IPSPerf perf,
                     PIAPerfEnv perfenv) throws SessionException, IOException
  {

    // These fields must be set before connect, which reads loginInfo, joltCi and m_clientName. The
    // timeouts are overridden first so that getJoltSession later passes the configured values.
    loginInfo = li;
    joltCi = joltConnectInfo;

    overrideDefaultTimeouts ();

    m_clientName = clientName != null ? clientName : JC_MACHINE_NAME;
    setPerf (perf, perfenv);
    connect ();
  }

  /**
   * Delegates with null performance hooks, so the session has the default client name, no trace
   * levels and no request info.
   */
  public NetSession (LoginInfo li, ExternalConnectInfo joltConnectInfo) throws
      SessionException, IOException
  {
    this (li, joltConnectInfo, null, null);
  }

  /**
   * Same as the client-name constructor, except that the client name is always JC_MACHINE_NAME.
   */
  public NetSession (LoginInfo li, ExternalConnectInfo joltConnectInfo,
                     IPSPerf perf, PIAPerfEnv perfenv) throws SessionException,
      IOException
  {

    loginInfo = li;
    joltCi = joltConnectInfo;
    overrideDefaultTimeouts ();

    m_clientName = JC_MACHINE_NAME;
    setPerf (perf, perfenv);
    connect ();
  }

  /**
   * Also records the web server name, the trace levels, the request to check and the global status
   * blocks. connect passes the web server name, blocks and request to CertificateService.
   */
  public NetSession (LoginInfo li, ExternalConnectInfo joltConnectInfo,
                     String clientName, String webServerName, int traceSQL,
                     int tracePC, int tracePPR, int tracePIA,
                     ICRequestInfo reqInfo,
                     JBStatusBlockList ListGlobalBlocks, IPSPerf perf,
                     PIAPerfEnv perfenv) throws
      SessionException, IOException
  {

    loginInfo = li;
    joltCi = joltConnectInfo;
    overrideDefaultTimeouts ();

    m_clientName = clientName != null ? clientName : JC_MACHINE_NAME;
    m_webServerName = webServerName;
    m_traceSQL = traceSQL;
    m_tracePC = tracePC;
    m_tracePPR = tracePPR;
    m_tracePIA = tracePIA;
    requestInfo = reqInfo;
    listGlobalBlocks = ListGlobalBlocks;
    setPerf (perf, perfenv);
    connect ();
  }

  /**
   * Same as the previous constructor but without a web server name, which stays empty.
   */
  public NetSession (LoginInfo li, ExternalConnectInfo joltConnectInfo,
                     String clientName, int traceSQL, int tracePC, int tracePPR,
                     int tracePIA, ICRequestInfo reqInfo,
                     JBStatusBlockList ListGlobalBlocks, IPSPerf perf,
                     PIAPerfEnv perfenv) throws
      SessionException, IOException
  {

    loginInfo = li;
    joltCi = joltConnectInfo;
    overrideDefaultTimeouts ();

    m_clientName = clientName != null ? clientName : JC_MACHINE_NAME;
    m_traceSQL = traceSQL;
    m_tracePC = tracePC;
    m_tracePPR = tracePPR;
    m_tracePIA = tracePIA;
    requestInfo = reqInfo;
    listGlobalBlocks = ListGlobalBlocks;
    setPerf (perf, perfenv);
    connect ();
  }

  /**
   * Replaces the stored LoginInfo and runs the sign-on exchange again with it.
   */
  public void connect (LoginInfo li) throws SessionException, IOException
  {
    loginInfo = li;
    connect ();
  }

  /**
   * Runs the sign-on exchange: CertificateService requests a certificate with the current login,
   * client name and optional external blob, and the result is stored under "LoginCert".
   */
  public void connect () throws SessionException, IOException
  {
    // Stored before the service runs, because deserializeUserContextDelta casts this entry and
    // reads it without a null check.
    objects.put ("LoginInfo", loginInfo);
    // Cleared so that a blob from an earlier connect is not reused when joltCi is null.
    externalConnectBlob = null;
    if (joltCi != null)
    {
      // Get blob of information needed to connect to Tuxedo
      externalConnectBlob = joltCi.getTuxedoConnectInfo (loginInfo);
    }

    CertificateService cert = new CertificateService (this, loginInfo,
	m_clientName, m_webServerName, externalConnectBlob, listGlobalBlocks,
	requestInfo, m_perf, m_perfenv);

    // The request info and status blocks serve this one request only. Once requestInfo is cleared,
    // later deltas skip the user-switch checks until setCurrentRequestInfo supplies a request.
    requestInfo = null;
    listGlobalBlocks = null;
    cert.setMessageHandler (certHandler);
    // Marks the connect phase, during which a mismatch between the new operator and the new
    // token's operator is only logged. The finally block clears the flag even when the request
    // throws.
    m_bInConnect = true;
    try
    {
      cert.requestService ();
    }
    finally
    {
      m_bInConnect = false;
    }
    objects.put ("LoginCert", cert.getCert ());

    // The service may have replaced loginInfo, so store it again
    objects.put ("LoginInfo", loginInfo);
  }

  /**
   * Only dynamic pooling returns connections; with static pooling this does nothing and the
   * connection stays held. It is synchronized with getJoltSession, so a borrow and a release never
   * interleave.
   */
  public synchronized void releaseSession ()
  {
    if (!dynamicPooling) return;
    if (joltSessionW != null)
    {
      sessionPool.finishedJoltSession (joltSessionW);
      joltSessionW = null;
    }
  }

  /**
   * Like releaseSession, but asks the pool to discard the connection instead of keeping it for
   * reuse.
   */
  public synchronized void removeSession ()
  {
    if (!dynamicPooling) return;
    if (joltSessionW != null)
    {
      sessionPool.removeJoltSession (joltSessionW);
      joltSessionW = null;
    }
  }

  /**
   * Normalizes each comma-separated entry through verifyServerURL and joins the results with
   * commas. For example, "//a:1,b" becomes "a:1,b:9000". Empty entries such as the middle of
   * "a,,b" are skipped by the tokenizer.
   */
  public static String getServerURL (String serverURL)
  {
    String return_string = new String ("");
    StringTokenizer string_enum = new StringTokenizer (serverURL, ",");
    while (string_enum.hasMoreTokens ())
    {
      String tmp_string = string_enum.nextToken ();
      return_string = return_string.concat (verifyServerURL (tmp_string));
      if (string_enum.hasMoreTokens ())
      {
        return_string = return_string.concat (",");
      }
    }
    return return_string;
  }

  /**
   * From any legal information, verify server URL and return a consistent one
   * @param serverURL can be defined as //host:port, host:port, //host, :port etc.
   * @return a verified server URL string of format "server:port", "//localhost:9000" if the URL is empty.
   */
  public static String verifyServerURL (String serverURL)
  {
    // Examples: ":7000" gives "localhost:7000", and "host:" keeps the default port, giving
    // "host:9000".
    if (serverURL == null || serverURL.length () == 0)
      return "//localhost:9000";

    String name = "", port = "9000";
    // The // prefix is skipped only when present, so "//" alone yields an empty name and then
    // "localhost:9000".
    int nameBegins = serverURL.startsWith ("//") ? 2 : 0;
    int colonBegins = serverURL.indexOf (":");
    if (colonBegins != -1)
    {
      name = serverURL.substring (nameBegins, colonBegins);
      if (colonBegins + 1 < serverURL.length ())
        port = serverURL.substring (colonBegins + 1);
    }
    else
      name = serverURL.substring (nameBegins);

    if (name.length () == 0)
      name = "localhost";

    return name + ":" + port;
  }

  /**
   * Update URL if port is defined.
   * @param serverURL should be in format of //server.
   * @param serverPort is with out ":".
   * @return an updated server URL string.
   */
  public static String getServerURL (String serverURL, String serverPort)
  {
    // A missing port leaves the list as given. Otherwise ":port" is appended to the whole string
    // before splitting, so only the last entry gets it: "a,b" with "80" gives "a:9000,b:80".
    if (serverPort == null || serverPort.length () == 0)
      return getServerURL (serverURL);

    return getServerURL (serverURL + ":" + serverPort);
  }

  /**
   * Each missing parameter keeps the current value, which starts at 10 seconds for send, 120 for
   * receive and 0 for the idle disconnect.
   */
  public void overrideDefaultTimeouts ()
  {
    //Override the default timeouts with the new if the parameter exists.
    this.idleTimeout = PSProperties.getIntParamValue (
	"tuxedo_network_disconnect_timeout", this.idleTimeout);
    this.sendTimeout =
	PSProperties.getIntParamValue ("tuxedo_send_timeout", this.sendTimeout);
    this.receiveTimeout = PSProperties.getIntParamValue ("tuxedo_receive_timeout", this.receiveTimeout);
   }

  /**
   * Returns whatever connect, onSwitchUser or an accepted delta last stored under "LoginCert", or
   * null before any of these has run.
   */
  public byte[] getCert ()
  {
    byte[] b = (byte[]) objects.get ("LoginCert");

    return b;
  }

  // use external information to make a signon connection and return a cert
  public byte[] getCert (LoginInfo li, ExternalConnectInfo joltConnectInfo) throws
      IOException
  {
    // Requests a certificate for the given login without storing it as this session's certificate.
    // Afterwards the "LoginInfo" entry is rewritten from the field, as connect does.
    byte[] blob = null;

    // Get blob of information needed to connect to Tuxedo
    if (joltConnectInfo != null)
    {
      blob = joltConnectInfo.getTuxedoConnectInfo (li);
    }

    CertificateService cert = new CertificateService (this,
	li, m_clientName, blob, null, null, m_perf, m_perfenv);
    cert.requestService();

    objects.put ("LoginInfo", loginInfo);
    return cert.getCert ();
  }

  /**
   * Asks the server to switch this session's user, sending no external blob, then stores the new
   * certificate. The given request info is used for this call only and does not replace
   * requestInfo.
   */
  public void onSwitchUser (String szID, String szPswd, String szToken,
                            String szConnectInfo,
                            String szLangCd, String szUniqueStreamId,
                            ICRequestInfo reqInfo) throws IOException
  {
    byte[] blob = null;

    CertificateService cert = new CertificateService (this,
	loginInfo, m_clientName, blob, null, reqInfo, m_perf, m_perfenv);
    cert.SwitchUser (szID, szPswd, szToken, szConnectInfo, szLangCd, szUniqueStreamId);
    objects.put ("LoginCert", cert.getCert ());
  }

  public String getSignonDttm ()
  {
    return m_signonDttm;
  }

  public String getClientName ()
  {
    return m_clientName;
  }

  /**
   * Each trace getter marks the levels as read, which makes later deltas replace these levels
   * instead of combining them.
   */
  public int getTraceSQL ()
  {
    bFlagsSerialized = true;

    return m_traceSQL;
  }

  public int getTracePC ()
  {
    bFlagsSerialized = true;

    return m_tracePC;
  }

  public int getTracePPR ()
  {
    bFlagsSerialized = true;

    return m_tracePPR;
  }

  public int getTracePIA ()
  {
    bFlagsSerialized = true;

    return m_tracePIA;
  }

  /**
   * Keeps the held connection while it is alive. Otherwise it drops it and asks the shared pool,
   * passing the trimmed user name, client name, server URL from LoginInfo and the three timeouts.
   * It returns null when the pool supplies nothing.
   */
  public synchronized JoltSession getJoltSession()
  {
    if(joltSessionW == null || !joltSessionW.isAlive())
    {
	joltSessionW = null;
	try
	{
	    //Trying 2 times to get a Jolt connection.
	    for(int i=0;
		i < 2
		&& joltSessionW == null;
		i++)
	      joltSessionW =
		  sessionPool.getJoltSession(initUserName(),
					      m_clientName,
					      loginInfo.getServerURL(),
					      idleTimeout,
					      sendTimeout,
					      receiveTimeout);

	    //if the count of sessions in the pool has been maxed out
	     //we should print a robust error message to notify the
	     //administrator
	    if(this.joltSessionW != null)
	    {
	      // Recorded for getCurrentAppServer.
	      appsrvDomain =
		  this.joltSessionW.getAppServerDomain().getServer();
	    }
	    else if(this.joltSessionW == null)
	    {
		System.out.println("Jolt Session Pool cannot" +
			" provide a connection to the appsever.  This is because" +
			" the session pool has been maxed out.");
	    }
	}
	catch(SessionException ssnex)
	{
	    this.joltSessionW = null;
            System.out.println("Jolt Session Pool cannot" +
                " provide a connection to the appsever.  This appears to be because" +
                " there is no available application server domain.");
	}
    }
    return joltSessionW;
  }

  /**
   * Ends the session without asking the server to log out.
   */
  public void endSession()
  {
    endSession (false);
  }

  /**
   * With bLoggingOut, first asks the server to log out through a new CertificateService and
   * ignores any failure. The Jolt connection is then ended outright under static pooling, or
   * returned to the pool under dynamic pooling. All login state and stored objects are dropped
   * afterwards.
   */
  public void endSession (boolean bLoggingOut)
  {
    if (bLoggingOut)
    {
      try
      {
        byte[] blob = null;

        CertificateService cert = new CertificateService (this,
	    loginInfo, m_clientName, blob, null, null, m_perf, m_perfenv);

        // First, try calling logout on server
        cert.doLogOut ();
      }
      catch (Exception e)
      {
        // Do nothing, we're shutting down anyway
      }
    }
    if(joltSessionW != null)
	try
	{
	    if(!dynamicPooling){
		  try{
		      joltSessionW.endSession();
		  }
		  catch(SessionException se)
		  {
		      //do nothing, session may already be shutdown
		  }
		  catch(JoltException je)
		  {
		      //do nothing, session may not exist yet
		  }
	    }else releaseSession();
	}
	catch(SessionException se)
	{
	    //do nothing, session may already be shutdown
	    System.out.println("Logging : "+"Jolt Session endSession.");
	}
    this.joltSessionW =  null;

    // With "LoginInfo" gone, connect must run again before another delta can be read.
    objects.clear();
    objects = new Hashtable();
    attributes = null;
    loginInfo = null;
    joltCi = null;
    externalConnectBlob = null;
  }

  /**
   * False when no connection is held; otherwise the held connection is asked whether it is alive.
   */
  public boolean isAlive() throws SessionException
  {
      return (joltSessionW != null) ? (joltSessionW.isAlive()) : (false);
  }

  /**
   * This getter and its null-checking neighbours return null, or false, once endSession has
   * cleared loginInfo.
   */
  public String getOprId()
  {
      if (loginInfo == null)
          return null;
      else
          return loginInfo.getOprId();
  }

  public boolean getPswdExpired()
  {
      if (loginInfo == null)
          return false;
      else
          return loginInfo.getPswdExpired();
  }

  public String getOprPswd()
  {
      if (loginInfo == null)
          return null;
      else
          return loginInfo.getOprPwd();
  }

  public String getLanguageCd()
  {
      if (loginInfo == null)
          return null;
      else
          return loginInfo.getLanguageCd();
  }

  public String getAuthToken()
  {
      if (loginInfo == null)
          return null;
      else
          return loginInfo.getAuthToken();
  }

  /**
   * Puts back the token saved by the last accepted delta. It does nothing when there is no login
   * or no saved token.
   */
  public void restoreOldLoginInfoAuthToken()
  {
      if (loginInfo == null)
      		return;
      if (m_sOldLoginInfoAuthToken == null ||
          m_sOldLoginInfoAuthToken.length() == 0)
          return;
      loginInfo.setAuthToken(m_sOldLoginInfoAuthToken);
  }

  public boolean getCanSwitchUser()
  {
	return m_bCanSwitchUser;
  }

  public void setEnableSwitchUserLogOut(boolean bLogOut)
  {
	m_bEnableSwitchUserLogOut = bLogOut;
  }

  public boolean getEnableSwitchUserLogOut()
  {
	return m_bEnableSwitchUserLogOut;
  }

  public String getUniqueStreamId()
  {
	return m_sUniqueStreamId;
  }

  public String getToolsRel()
  {
      if (loginInfo == null)
          return null;
      else
          return loginInfo.getToolsRel();
  }

  /**
   * Reads loginInfo directly, so it is only usable between connect and endSession.
   */
  public boolean getFormatOnAppServer()
  {
	  return loginInfo.getFormatOnAppServer ();
  }

  public GenParms getGenParms()
  {
      if (loginInfo == null)
          return null;
      else
          return loginInfo.getGenParms();
  }

  public LoginInfo getLoginInfo()
  {
      return loginInfo;
  }

  //  The user name must be not greater than MAXTIDENT in size, so the initial name
  //  is trimmed when too long
  private String initUserName()
  {
      // Example: a 35-character operator ID is cut to its first 30 characters, while an empty or
      // null ID gives JC_MACHINE_NAME. loginInfo must be set.
      String userName = null;
      String oprId = loginInfo.getOprId();
      if(oprId != null && oprId.length()!=0)
      {
          int len = oprId.length();
          if(len > MAXTIDENT)
              userName = oprId.substring(0, MAXTIDENT);
          else
              userName  = oprId;
      }
      else
          userName = JC_MACHINE_NAME;
      return userName;
  }

  /**
   * This is the same table that connect uses, so the "LoginInfo" and "LoginCert" keys are
   * overwritten by connect and by accepted deltas.
   */
  public Object getAssociatedObject (String key)
  {
    return objects.get (key);
  }

  public Object addAssociatedObject (String key, Object obj)
  {
    return objects.put (key, obj);
  }

  public Object removeAssociatedObject (String key)
  {
    return objects.remove (key);
  }

  /**
   * Returns the live table, so changes made by a caller are seen by this session.
   */
  public Hashtable getUserOptObjects() {
    return userOptObjects;
  }

  /**
   * Reads the user context delta sent by the server and applies it to
   * this session.
   *
   * @param stream
   * @throws IOException
   * @return boolean
   */
  public boolean deserializeUserContextDelta(ReadStream stream) throws IOException{
    // Values read from the stream are held in locals, so most session state changes only after the
    // switch check has passed.
    String strm_UserId = "";
    String strm_LangCd = "";
    String strm_szPswd = "";
    String strm_strResultDoc = "";
    String strm_signonDttm = "";
    String strm_szName = "";
    String strm_szValue = "";
    String strm_permName = "";
    String strm_optionName = "";
    String strm_optionValue = "";
    String strm_roleName = "";
    String strm_sAuthToken = "";

    int strm_traceSQL = 0;
    int strm_tracePC = 0;
    int strm_tracePPR = 0;
    int strm_tracePIA = 0;
    int strm_nTimeOut = 0;
    int strm_ncountUserPref = 0;
    int strm_nOptnCount = 0;
    int strm_nPermCount = 0;
    int strm_nRoleCount = 0;

    byte[] strm_cert = null;

    boolean strm_bSwitchingUser = false;
    String strm_SwitchID = "";
    String strm_SwitchPswd = "";
    String strm_SwitchToken = "";
    String strm_SwitchInfo = "";
    String strm_SwitchLang = "";
    String strm_sUniqueStreamId = "";
	boolean strm_bCanSwitchUser = false;

    Hashtable strm_userOptObjects = null;
    Hashtable strm_Permissions = null;
    Hashtable strm_UserRoles = null;
    Hashtable strm_UserOptions = null;

    String sRequestAuthToken = "";
    // Three tokens are compared: the one on the current request, the one on the previous LoginInfo
    // and the new one from the stream. Their fields stay empty when a token is absent.
    PSAuthToken requestAuthToken = new PSAuthToken();
    String sRequestAuthTokenOprId = "";
    String sRequestAuthTokenOprLang = "";
    String sRequestAuthTokenIssuedBy = "";
    String sRequestAuthTokenIssuedOn = "";

    PSAuthToken oldAuthToken = new PSAuthToken();
    String sOldAuthTokenOprId = "";
    String sOldAuthTokenOprLang = "";
    String sOldAuthTokenIssuedBy = "";
    String sOldAuthTokenIssuedOn = "";

    PSAuthToken newAuthToken = new PSAuthToken();
    String sNewAuthTokenOprId = "";
    String sNewAuthTokenOprLang = "";
    String sNewAuthTokenIssuedBy = "";
    String sNewAuthTokenIssuedOn = "";

    String tmp_sOldLoginInfoAuthToken = "";
    String tmp_sOldLoginInfoOprId = "";
    String tmp_sOldLoginInfoLangCd = "";

	boolean bPendingPortalReactive = false;
	boolean bNewPortalSignedAuthToken = false;
	boolean bOkFlag = false;

      // Fields are read in a fixed order that must match the server's writer. The order is user,
      // language, password, expiry flag and days, result document, certificate, sign-on time, four
      // trace levels, timeout and token, then the counted lists.
      strm_UserId = stream.getString ();
      strm_LangCd = stream.getString ();
      strm_szPswd = stream.getString ();

      boolean strm_bPwdExpired = stream.getBoolean ();
      int strm_nPwdDaysLeft = stream.getInt ();
      strm_strResultDoc = stream.getString ();
      strm_cert = stream.getBin ();

      strm_signonDttm = stream.getString ();
      // Set at once, so the sign-on time changes even if the switch check later throws.
      m_signonDttm = strm_signonDttm;
      strm_traceSQL = stream.getInt ();
      strm_tracePC = stream.getInt ();
      strm_tracePPR = stream.getInt ();
      strm_tracePIA = stream.getInt ();

      strm_nTimeOut = stream.getInt ();
	  strm_sAuthToken = stream.getString ();
      strm_ncountUserPref = stream.getInt ();
      strm_szName = "";
      strm_szValue = "";
      strm_userOptObjects = new Hashtable ();
      // Each preference is a name followed by a value. A count of zero or less reads nothing.
      for (int j = 0; j < strm_ncountUserPref; j++)
      {
	strm_szName = stream.getString();
	strm_szValue = stream.getString();
	strm_userOptObjects.put (strm_szName, strm_szValue);
      } //end for.

      // deserialize list of permissions
      strm_nPermCount = stream.getInt ();
      strm_permName = "";
      strm_Permissions = new Hashtable ();
      for (int j = 0; j < strm_nPermCount; j++)
      {
	strm_permName = stream.getString();
	// Permissions and roles are sets stored as name-to-itself entries, so duplicate names collapse
	// into one.
	strm_Permissions.put (strm_permName, strm_permName );
      } //end for.

      boolean strm_bPSAdmin = stream.getBoolean();
      boolean strm_bPortalAdmin = stream.getBoolean();

      // deserialize User Roles
      strm_nRoleCount = stream.getInt();
      strm_roleName = "";
      strm_UserRoles = new Hashtable();
      for(int j=0; j < strm_nRoleCount; j++)
      {
	strm_roleName = stream.getString();
	strm_UserRoles.put(strm_roleName, strm_roleName);
      }
      strm_bSwitchingUser = stream.getBoolean();
      // The stream carries the five switch fields only when this flag is true.
      if (strm_bSwitchingUser)
      {
	strm_SwitchID = stream.getString();
	strm_SwitchPswd = stream.getString();
	strm_SwitchToken = stream.getString();
	strm_SwitchInfo = stream.getString();
	strm_SwitchLang = stream.getString();
      }
    // GET UserOptions
      strm_nOptnCount = stream.getInt();
      strm_UserOptions = null;
      // With a zero count the table stays null and LoginInfo's options are left untouched later. A
      // negative count gives an empty table.
      if (strm_nOptnCount !=0)
      {
          strm_UserOptions = new Hashtable();

       	  for(int j=0; j <  strm_nOptnCount; j++)
       	  {
		strm_optionName = stream.getString();
		// Each option value is a single character, stored as a one-character string.
		strm_optionValue = String.valueOf(stream.getChar());
		strm_UserOptions.put(strm_optionName, strm_optionValue);
	  }
      }

	// get Unique StreamId, if they are not sent, set it to NoId
	try
	{
		// These two trailing fields are optional. If the stream ends first, the catch sets the id
		// to "NoId" and grants switching.
		strm_sUniqueStreamId = stream.getString();
        strm_bCanSwitchUser = stream.getBoolean();
	}
	catch( EOFException eofEx )
	{
		strm_sUniqueStreamId = "NoId";
		strm_bCanSwitchUser = true;
	}

	// The previous login must be stored under "LoginInfo", because its fields are read without a
	// null check.
	LoginInfo oldLoginInfo = (LoginInfo) objects.get("LoginInfo");
	tmp_sOldLoginInfoOprId = oldLoginInfo.getOprId();
    tmp_sOldLoginInfoAuthToken = oldLoginInfo.getAuthToken();
    tmp_sOldLoginInfoLangCd = oldLoginInfo.getLanguageCd();

    //Compare the UserId and make sure it's not different;
    //if different, log the info and throw PsftSwitchUserException.
    //The check is only done when there is a request object.
    checkSwitch:
    {
	    // Without a request there is nothing to compare against, so the delta is accepted
	    // unchecked.
	    if(requestInfo == null)
	    {	bOkFlag = true;
            break checkSwitch;
	    }

	    try
	    {
			// If any of the three tokens fails to parse, control goes to the DataFormatException
			// handler. Fields parsed before the failure keep their values.
			sRequestAuthToken = PSAuthenticator.getAuthTokenFromRequest(
	                requestInfo);

			if ((strm_sAuthToken != null) && (strm_sAuthToken.length() !=0))
			{
					newAuthToken.init(strm_sAuthToken);
					sNewAuthTokenOprId = newAuthToken.getPstokenOprId();
		            sNewAuthTokenOprLang = newAuthToken.getOprLang();
					sNewAuthTokenIssuedBy= newAuthToken.getIssuedBy();
					sNewAuthTokenIssuedOn = newAuthToken.getIssuedOn();
			}

            if ((tmp_sOldLoginInfoAuthToken != null) &&
                (tmp_sOldLoginInfoAuthToken.length() != 0))
            {
				oldAuthToken.init(tmp_sOldLoginInfoAuthToken);
				sOldAuthTokenOprId = oldAuthToken.getPstokenOprId();
			    sOldAuthTokenOprLang = oldAuthToken.getOprLang();
				sOldAuthTokenIssuedBy= oldAuthToken.getIssuedBy();
				sOldAuthTokenIssuedOn = oldAuthToken.getIssuedOn();
            }

		    if ((sRequestAuthToken != null) &&
                (sRequestAuthToken.length() !=0))
		    {
					requestAuthToken.init(sRequestAuthToken);
					sRequestAuthTokenOprId = requestAuthToken.getPstokenOprId();
			        sRequestAuthTokenOprLang = requestAuthToken.getOprLang();
					sRequestAuthTokenIssuedBy= requestAuthToken.getIssuedBy();
					sRequestAuthTokenIssuedOn = requestAuthToken.getIssuedOn();
			}
	    }
	    catch(DataFormatException ex)
	    {
			// The log shows only whether each token is present (+ or -). The delta is then
			// rejected or accepted according to m_bEnableSwitchUserLogOut.
			String msg = "SwitchUser:";
	        if (m_bEnableSwitchUserLogOut)
	           msg += " Logging out.";
	        msg += " Token could not be unpacked.";
			msg += " " + strm_sUniqueStreamId + " " +
            	requestInfo.getRequestObj().getRemoteAddr();
	        msg += " Old OprId=" + tmp_sOldLoginInfoOprId + " New OprId=" + strm_UserId;
	        msg += " Old LangCd=" + tmp_sOldLoginInfoLangCd + " New LangCd=" + strm_LangCd;
	        msg += " Old Token=" + (((tmp_sOldLoginInfoAuthToken == null) || (tmp_sOldLoginInfoAuthToken.length() == 0)) ? "-" : "+");
	        msg += " New Token=" + (((strm_sAuthToken == null) || (strm_sAuthToken.length() == 0)) ? "-" : "+");
			logger.info(msg);
	        if (m_bEnableSwitchUserLogOut)
	                throw new PsftSwitchUserException(new Exception("Illegal User Switch"));
            //Logging out is disabled, allow the user.
            bOkFlag = true;
	        break checkSwitch;
	    }

	    // During connect, a mismatch between the new operator and the new token's operator is only
	    // logged, and the delta is always accepted.
	    if(m_bInConnect)
	    {
			if ((sNewAuthTokenOprId.length() != 0) &&
			     !strm_UserId.equalsIgnoreCase(sNewAuthTokenOprId))
			{
				String msg = "SwitchUser:";
	        	msg += " New OprId does not equal new token OprId, during connect.";
				msg += " " + strm_sUniqueStreamId + " " + requestInfo.getRequestObj().getRemoteAddr();
	        	msg += " Old OprId=" + tmp_sOldLoginInfoOprId + " New OprId=" + strm_UserId;
	        	msg += " Old LangCd=" + tmp_sOldLoginInfoLangCd + " New LangCd=" + strm_LangCd;
				msg += " Old Token=" +  sOldAuthTokenIssuedBy + "/" + sOldAuthTokenIssuedOn + "/" + sOldAuthTokenOprId + "/" + sOldAuthTokenOprLang;
    	        msg += " New Token=" + sNewAuthTokenIssuedBy + "/" + sNewAuthTokenIssuedOn + "/" + sNewAuthTokenOprId + "/" + sNewAuthTokenOprLang;
				logger.info(msg);
			}

			//Allow the user to connect.
			bOkFlag = true;
		    break checkSwitch;
	    }

	    // A changed token is logged but not rejected on its own account.
	    if((tmp_sOldLoginInfoAuthToken != null) &&
	       (tmp_sOldLoginInfoAuthToken.length() != 0) &&
		   !strm_sAuthToken.equals(tmp_sOldLoginInfoAuthToken))
	    {
			String msg = "SwitchUser:";
	        msg += " Tokens changed.";
			msg += " " + strm_sUniqueStreamId + " " + requestInfo.getRequestObj().getRemoteAddr();
	        msg += " Old OprId=" + tmp_sOldLoginInfoOprId + " New OprId=" + strm_UserId;
	        msg += " Old LangCd=" + tmp_sOldLoginInfoLangCd + " New LangCd=" + strm_LangCd;
			msg += " Old Token=" +  sOldAuthTokenIssuedBy + "/" + sOldAuthTokenIssuedOn + "/" + sOldAuthTokenOprId + "/" + sOldAuthTokenOprLang;
	        msg += " New Token=" + sNewAuthTokenIssuedBy + "/" + sNewAuthTokenIssuedOn + "/" + sNewAuthTokenOprId + "/" + sNewAuthTokenOprLang;
			logger.info(msg);
	    }

	    if(strm_bSwitchingUser)
	    {
			// Logs the switch request, showing the password, info and token only as + or -.
			String msg = "SwitchUser:";
	        msg += " Received SwitchUser variables.";
			msg += " " + strm_sUniqueStreamId + " " + requestInfo.getRequestObj().getRemoteAddr();
	        msg += " OprId=" + strm_SwitchID + " Pswd=";
		    if ((strm_SwitchPswd == null) || (strm_SwitchPswd.length() == 0))
	            msg += "-";
		    else
		        msg += "+";
		    msg += " Info=";
		    if ((strm_SwitchInfo == null) || (strm_SwitchInfo.length() == 0))
	            msg += "-";
		    else
		        msg += "+";
		    msg += " Lang=" + strm_SwitchLang;
		    msg += " Token=";
		    if ((strm_SwitchToken == null) || (strm_SwitchToken.length() == 0))
	            msg += "-";
		    else
		        msg += "+";
			logger.info(msg);
	    }
	
	    // Compares the request token with the previous login. The same operator with a different
	    // token means a newly signed portal token. A different operator carrying exactly the same
	    // token means the action came from another portal user's desktop. Either case suppresses
	    // the old-operator check below, and the second also suppresses the new-token check.
	    if((tmp_sOldLoginInfoOprId.length()!=0) &&
	       (sRequestAuthTokenOprId.length()!=0) &&
	       (tmp_sOldLoginInfoAuthToken != null) &&
           (tmp_sOldLoginInfoAuthToken.length()!=0))
	    {
			if (tmp_sOldLoginInfoOprId.equalsIgnoreCase(sRequestAuthTokenOprId))
			{
				if (!sRequestAuthToken.equals(tmp_sOldLoginInfoAuthToken))
					bNewPortalSignedAuthToken = true;
			}
			else
			{
				if (sRequestAuthToken.equals(tmp_sOldLoginInfoAuthToken))
					// this user is executing an action from a different portal user's desktop
					bPendingPortalReactive = true;
			}
	    }

		if((tmp_sOldLoginInfoOprId.length()!=0) &&
		   (sOldAuthTokenOprId.length()!=0) &&
		   !tmp_sOldLoginInfoOprId.equalsIgnoreCase(sOldAuthTokenOprId)
		   && !bNewPortalSignedAuthToken
      	   && !bPendingPortalReactive
      	  )
	    {
			// Rejects the delta when the previous operator differs from the operator inside its
			// own token, unless one of the two portal cases applies.
			String msg = "SwitchUser:";
			if (m_bEnableSwitchUserLogOut)
		        msg += " Logging out.";
	        msg += " Old OprId does not equal old token OprId.";
			msg += " " + strm_sUniqueStreamId + " " + requestInfo.getRequestObj().getRemoteAddr();
	        msg += " Old OprId=" + tmp_sOldLoginInfoOprId + " New OprId=" + strm_UserId;
	        msg += " Old LangCd=" + tmp_sOldLoginInfoLangCd + " New LangCd=" + strm_LangCd;
			msg += " Old Token=" +  sOldAuthTokenIssuedBy + "/" + sOldAuthTokenIssuedOn + "/" + sOldAuthTokenOprId + "/" + sOldAuthTokenOprLang;
	        msg += " New Token=" + sNewAuthTokenIssuedBy + "/" + sNewAuthTokenIssuedOn + "/" + sNewAuthTokenOprId + "/" + sNewAuthTokenOprLang;
			logger.info(msg);
			if (m_bEnableSwitchUserLogOut)
		        throw new PsftSwitchUserException (new Exception(
				 "Illegal User Switch"));
		    else
		    	//Logging out is disabled, allow the user.
		    	bOkFlag = true;
	    }
		else
		{
			if((sNewAuthTokenOprId.length()!=0) &&
			   !strm_UserId.equalsIgnoreCase(sNewAuthTokenOprId)
			   && !bPendingPortalReactive
        	  )
		    {
				// The new operator must match the new token's operator; for example, user A with a
				// token issued for B fails unless the portal-reactive case holds.
				String msg = "SwitchUser:";
				if (m_bEnableSwitchUserLogOut)
			        msg += " Logging out.";
		        msg += " New OprId does not equal new token OprId.";
				msg += " " + strm_sUniqueStreamId + " " + requestInfo.getRequestObj().getRemoteAddr();
		        msg += " Old OprId=" + tmp_sOldLoginInfoOprId + " New OprId=" + strm_UserId;
		        msg += " Old LangCd=" + tmp_sOldLoginInfoLangCd + " New LangCd=" + strm_LangCd;
				msg += " Old Token=" +  sOldAuthTokenIssuedBy + "/" + sOldAuthTokenIssuedOn + "/" + sOldAuthTokenOprId + "/" + sOldAuthTokenOprLang;
		        msg += " New Token=" + sNewAuthTokenIssuedBy + "/" + sNewAuthTokenIssuedOn + "/" + sNewAuthTokenOprId + "/" + sNewAuthTokenOprLang;
				logger.info(msg);
				if (m_bEnableSwitchUserLogOut)
			        throw new PsftSwitchUserException (new Exception(
					 "Illegal User Switch"));
                else
                	//Logging out is disabled, allow the user.
                	bOkFlag = true;
		    }
			else if(strm_UserId.equalsIgnoreCase(tmp_sOldLoginInfoOprId))
		    {
		        //Allow the user to connect.
		        bOkFlag = true;
		    }
			else if(tmp_sOldLoginInfoOprId.length() == 0)
		    {
		        //Allow the user to connect - OprId not set
		        bOkFlag = true;
		    }
			else if(
				(
				 bReactivePortalSwitchUser ||
				 strm_bSwitchingUser
				) &&
				m_bCanSwitchUser
			   )
			{
				// An operator change is allowed only when a switch was requested, by the stream or
				// by setReactivePortalSwitchUser, and m_bCanSwitchUser is set. The grant checked
				// is the value from the previous accepted delta, because this stream's value is
				// applied only later.
				String msg = "SwitchUser:";
			    msg += " Allowed OprId change.";
				msg += " " + strm_sUniqueStreamId + " " + requestInfo.getRequestObj().getRemoteAddr();
	    	    msg += " Old OprId=" + tmp_sOldLoginInfoOprId + " New OprId=" + strm_UserId;
		        msg += " Old LangCd=" + tmp_sOldLoginInfoLangCd + " New LangCd=" + strm_LangCd;
				msg += " Old Token=" +  sOldAuthTokenIssuedBy + "/" + sOldAuthTokenIssuedOn + "/" + sOldAuthTokenOprId + "/" + sOldAuthTokenOprLang;
		        msg += " New Token=" + sNewAuthTokenIssuedBy + "/" + sNewAuthTokenIssuedOn + "/" + sNewAuthTokenOprId + "/" + sNewAuthTokenOprLang;
				logger.info(msg);
				bOkFlag = true;
			}
			else
			{
				// Any other operator change is refused, or only logged when logging out is
				// disabled. A same-user delta (compared case-insensitively) or a login with no
				// previous operator was accepted above.
				String msg = "SwitchUser:";
				if (m_bEnableSwitchUserLogOut)
				{
					   msg += " Logging out.";
					   msg += " Not allowed OprId change.";
				}
				else
				   msg += " ALLowed OprId change.";
				msg += " " + strm_sUniqueStreamId + " " + requestInfo.getRequestObj().getRemoteAddr();
				msg += " Old OprId=" + tmp_sOldLoginInfoOprId + " New OprId=" + strm_UserId;
				msg += " Old LangCd=" + tmp_sOldLoginInfoLangCd + " New LangCd=" + strm_LangCd;
				msg += " Old Token=" +  sOldAuthTokenIssuedBy + "/" + sOldAuthTokenIssuedOn + "/" + sOldAuthTokenOprId + "/" + sOldAuthTokenOprLang;
	            msg += " New Token=" + sNewAuthTokenIssuedBy + "/" + sNewAuthTokenIssuedOn + "/" + sNewAuthTokenOprId + "/" + sNewAuthTokenOprLang;
				logger.info(msg);
				if (m_bEnableSwitchUserLogOut)
					   throw new PsftSwitchUserException (new Exception(
					    "Illegal User Switch"));
				else
					   //Logging out is disabled, allow the user.
					   bOkFlag = true;
			}
		}
    }

    // Every path through the check above sets the flag or throws, and both returns give true, so
    // rejection is signalled only by PsftSwitchUserException.
    if (bOkFlag)
    {
	// reset local LoginInfo variables to the new values sent by the server
      loginInfo.setLanguageCd(strm_LangCd);

      // set pwd expired state, days left
      bPwdExpired = strm_bPwdExpired;
      nPwdDaysLeft = strm_nPwdDaysLeft;
      strResultDoc = strm_strResultDoc;
      m_signonDttm = strm_signonDttm;
      // Example: a local SQL trace of 2 and a server value of 1 give 3 when the levels were never
      // read, but 1 once a trace getter has been called.
      if (bFlagsSerialized)
      {
	m_traceSQL = strm_traceSQL;
	m_tracePC = strm_tracePC;
	m_tracePPR = strm_tracePPR;
	m_tracePIA = strm_tracePIA;
      }
      else
      {
	m_traceSQL |= strm_traceSQL;
	m_tracePC |= strm_tracePC;
	m_tracePPR |= strm_tracePPR;
	m_tracePIA |= strm_tracePIA;
      }
      // Builds a new LoginInfo from the new user and password on top of the previous one and
      // replaces the field. The stored entry is updated at the end.
      loginInfo = new LoginInfo (strm_UserId, strm_szPswd, loginInfo);
      loginInfo.setTimeOutMin (strm_nTimeOut);
      loginInfo.setPwdExpired (bPwdExpired);
      loginInfo.setPwdDaysLeft (nPwdDaysLeft);
      loginInfo.setResultDoc (strResultDoc);
	  // Saved for restoreOldLoginInfoAuthToken.
	  m_sOldLoginInfoAuthToken = tmp_sOldLoginInfoAuthToken;
	  if (oldLoginInfo.getOprId().equals("") && !oldLoginInfo.getAuthToken().equals(""))
	  {
          // old login has a token but no OprId, keep the old token
          loginInfo.setAuthToken (oldLoginInfo.getAuthToken());
      }
      else
      {
          loginInfo.setAuthToken (strm_sAuthToken);
      }
      // Preferences are merged into the session table: existing names are overwritten and all
      // other entries remain.
      Enumeration enumUserPref = strm_userOptObjects.keys();
      while (enumUserPref.hasMoreElements())
      {
          String myUserPrefString = enumUserPref.nextElement().toString();
          userOptObjects.put(myUserPrefString, strm_userOptObjects.get(myUserPrefString));
      }
      loginInfo.setUserPermissions (strm_Permissions);
      loginInfo.setPSAdmin(strm_bPSAdmin);
      loginInfo.setPortalAdmin(strm_bPortalAdmin);
      loginInfo.setUserRoles (strm_UserRoles);

      m_bSwitchingUser = strm_bSwitchingUser;
      // When the stream carries no switch, the old switch values stay in the fields, but
      // getSwitchInfo ignores them because m_bSwitchingUser is now false.
      if (strm_bSwitchingUser)
      {
	m_SwitchID = strm_SwitchID;
	m_SwitchPswd = strm_SwitchPswd;
	m_SwitchToken = strm_SwitchToken;
	m_SwitchInfo = strm_SwitchInfo;
	m_SwitchLang = strm_SwitchLang;
      }
      if(strm_nOptnCount !=0)
        loginInfo.setUserOptions(strm_UserOptions);
      // The user's roles and options are also stored in the user info cache, keyed by the
      // operator's scope.
      UserInfo info = new UserInfo(strm_UserId, strm_UserRoles, strm_UserOptions);
      _UserInfoCacheManager mgr = new _UserInfoCacheManager();
      mgr.store(new OprScopeId(strm_UserId),info);
	  m_sUniqueStreamId = strm_sUniqueStreamId;
	  m_bCanSwitchUser = strm_bCanSwitchUser;

      // Stored last, so getCert and getAssociatedObject see the new certificate and login only
      // after every other field has been updated.
      objects.put ("LoginInfo", loginInfo);
      objects.put ("LoginCert", strm_cert);
      return true;
    }
    return true;
  }

  public boolean UserSwitched()
  {
      return m_bSwitchingUser;
  }

  /**
   * Returns the previous flag so a caller can restore it.
   */
  public boolean SetSwitchUser(boolean bNewValue)
  {
  	boolean boldValue = m_bSwitchingUser;
  	m_bSwitchingUser = bNewValue;
  	return boldValue;
  }

  /**
   * Builds the su, sp, st, si, sl and usi query parameters in that fixed order, each value
   * URL-escaped. It returns an empty string when no switch is pending.
   */
  public String getSwitchInfo()
  {
      String switchData = "";
      if (m_bSwitchingUser)
      {
          switchData = new StringBuffer().append("su=").append(m_URLEscaper.escape(m_SwitchID)).toString();
	      switchData = new StringBuffer().append(switchData).append("&sp=").append(m_URLEscaper.escape(m_SwitchPswd)).toString();
	      switchData = new StringBuffer().append(switchData).append("&st=").append(m_URLEscaper.escape(m_SwitchToken)).toString();
	      switchData = new StringBuffer().append(switchData).append("&si=").append(m_URLEscaper.escape(m_SwitchInfo)).toString();
	      switchData = new StringBuffer().append(switchData).append("&sl=").append(m_URLEscaper.escape(m_SwitchLang)).toString();
	      switchData = new StringBuffer().append(switchData).append("&usi=").append(m_URLEscaper.escape(m_sUniqueStreamId)).toString();
	  }
	  return switchData;
  }

  /**
   * Takes the text after the last slash of the domain and replaces colons with underscores, so
   * "//host:9000" becomes "host_9000". A domain without a slash is used whole, and an empty domain
   * gives an empty string.
   */
  public String getCurrentAppServer()
  {
	String currentAppsrv = "";
	currentAppsrv = appsrvDomain.substring(appsrvDomain.lastIndexOf("/")+1);
	currentAppsrv = currentAppsrv.replace(':','_');
	return currentAppsrv;
  }

  public boolean isPwdExpired()
  {
    return bPwdExpired;
  }

  public int getPwdDaysLeft()
  {
    return nPwdDaysLeft;
  }

  public String getResultDoc()
  {
    return strResultDoc;
  }

  public String getAcceptLanguage()
  {
    if (loginInfo == null)
      return null;
    else
      return loginInfo.getAcceptLanguage();
  }

  /**
   * These hooks are passed to every CertificateService this session creates afterwards.
   */
  public void setPerf(IPSPerf perf, PIAPerfEnv env)
  {
    m_perf = perf;
    m_perfenv = env;
  }

  /**
   * Swaps the request that deserializeUserContextDelta checks and returns the previous one.
   * Passing null disables the switch checks.
   */
  public ICRequestInfo setCurrentRequestInfo(ICRequestInfo pRequestInfo)
  {
   ICRequestInfo oldRequestInfo = requestInfo;
   requestInfo = pRequestInfo;
   return oldRequestInfo;
  }
  
  /**
   * Lets the next delta change the operator ID even when the stream carries no switching flag,
   * provided m_bCanSwitchUser is set.
   */
  public void setReactivePortalSwitchUser (boolean bSwitchUser)
  {
    bReactivePortalSwitchUser = bSwitchUser;
  }
}
