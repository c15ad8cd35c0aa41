/*
 * Shared constants for web profile handling: parameter names and which of them are required, the
 * names whose values get masked, the discovery property keys, default XML and language-map text,
 * and a set of shared Strategy objects. Because interface fields are implicitly static and final,
 * each Strategy here is built once when the interface is first initialized, and every user shares
 * that instance. The customTransformers array at the end pairs two names and a default string with
 * one of those shared strategies.
 */
package psft.pt8.auth;

import psft.pt8.auth.Transformer.Strategy;

/* internal constants */
public interface WebProfileConstants
{
  /* ContentPlayer parameter names */

  String WEB_PROFILE_TBLKEY     = "WEBPROFILENAME";
  String CONFIG_PATH            = "configPath";

  /**
   * Both WebAppServer and psserver are defined, but only PSSERVER_PNAME is listed in
   * requiredProps.
   */
  String WEB_PSSERVER_PNAME     = "WebAppServer";
  String PSSERVER_PNAME         = "psserver";
  String WEB_PROFILE_PNAME      = "WebProfile";
  String WEB_USERID_PNAME       = "WebUserId";
  String WEB_USERPW_PNAME       = "WebPassword";

  /**
   * Holds four entries. It reuses the name constants above rather than repeating their text, so
   * renaming a constant keeps this list in step.
   */
  String[] requiredProps =
  { PSSERVER_PNAME,
    WEB_PROFILE_PNAME,
    WEB_USERID_PNAME,
    WEB_USERPW_PNAME
  };

  /* property names whose values are replaced by MASK_VALUE when shown */
  String[] MASK_LIST =
  {
    WEB_USERPW_PNAME,	/* WebPassword */
    "defaultPWD",
    "defaultXMLLinkPWD",
    "auditPWD",
    "RPSSettings"
  };

  /**
   * The masking list reuses WEB_USERPW_PNAME for the same reason, so the password parameter stays
   * masked whatever that constant is set to.
   */
  String MASK_VALUE = "(value hidden)";

  String SAFE_MODE_PNAME       = "safeMode";

  /* internal properties using in property bag */


  String CONFIG_PROP_SUFFIX     = "config_prop";
  /**
   * The suffix is spelled with a double underscore, so any key built from it must match that
   * spelling exactly.
   */
  String PSTOOLS_PROP_SUFFIX    = "pstools__prop";

  /* set of property names used to print out bootstrap discovery information */
  String DISCOVERY_COMPLETE     = "ps.discovery.complete";
  /**
   * Every discovery key shares the "ps.discovery." prefix, which lets these entries be picked out
   * of a larger property set by prefix.
   */
  String DISCOVERY_ERROR        = "ps.discovery.error";

  String DISCOVERY_TOOLSREL     = "ps.discovery.toolsRelease";
  String DISCOVERY_SITENAME     = "ps.discovery.siteName";
  String DISCOVERY_CLIENTNAME   = "ps.discovery.clientName";
  String DISCOVERY_SERVERINFO   = "ps.discovery.serverInfo";
  String DISCOVERY_SERVLETCONTEXTNAME = "ps.discovery.servletContextName";
  String DISCOVERY_SESSIONCOOKIENAME = "ps.discovery.sessionCookieName";
  String DISCOVERY_SESSIONCOOKIEDOMAIN = "ps.discovery.sessionCookieDomain";
  String DISCOVERY_DOMAINNAME   = "ps.discovery.domainName";
  String DISCOVERY_LISTENHOST   = "ps.discovery.listenHost";
  String DISCOVERY_LISTENADDRESS = "ps.discovery.listenAddress";
  String DISCOVERY_LISTENPORT   = "ps.discovery.listenPort";
  String DISCOVERY_LISTENPORTENABLED = "ps.discovery.listenPortEnabled";
  String DISCOVERY_SSLLISTENHOST = "ps.discovery.sslListenHost";
  String DISCOVERY_SSLLISTENADDRESS = "ps.discovery.sslListenAddress";
  String DISCOVERY_SSLLISTENPORT = "ps.discovery.sslListenPort";
  String DISCOVERY_SSLLISTENPORTENABLED = "ps.discovery.sslListenPortEnabled";
  String DISCOVERY_JVMID        = "ps.discovery.JVMID";
  String DISCOVERY_MAXINACTIVEINTERVAL = "ps.discovery.maxInactiveInterval";
  String DISCOVERY_DEFAULT_PSTOOLSPROPS = "ps.discovery.pstoolsProps";

  /**
   * Five useragent entries, each identified by a full user-agent string and each setting
   * CacheHomePage to true.
   */
  String defaultBrowserProps = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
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
                               + "</useragents>";

  /**
   * Four cookie rules. The first uses the wildcard name "*", forwards to a domain pattern and
   * keeps cookies on logout. The other three match session cookie name patterns and set
   * delete_on_logout to true.
   */
  String defaultCookieRules = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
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

  /**
   * Newline-separated key=value pairs in both directions, so ENG=en and en=ENG allow a lookup
   * either way. The final psftLanCodes line lists the 14 three-letter codes, which matches the 14
   * pairs in each direction.
   */
  String defaultLanguages =
    "CFR=fr_CA\n"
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

  Strategy std				= new Transformer.Std();
  /**
   * Same Std class as std, built with the argument true. stdLCRetain below is the matching variant
   * of StdLC.
   */
  Strategy stdRetain			= new Transformer.Std(true);
  Strategy stdBool			= new Transformer.StdBool();
  Strategy stdLC			= new Transformer.StdLC();
  Strategy stdLCRetain		= new Transformer.StdLC(true);
  Strategy stdUC			= new Transformer.StdUC();
  Strategy stdNum			= new Transformer.StdNumber();
  Strategy stdNumZeroOut		= new Transformer.StdNumberZeroOut();
  /**
   * Must be declared before stdBoolOpt. Interface fields are initialized in textual order, and
   * referring to stdOptNum by simple name before its declaration would be an illegal forward
   * reference.
   */
  Strategy stdOptNum			= new Transformer.StdOptionNumber();
  /**
   * Wraps the shared stdOptNum instance rather than a new one, so both fields refer to the same
   * object.
   */
  Strategy stdBoolOpt			= new Transformer.StdBoolOption(stdOptNum);
  Strategy altNum			= new Transformer.AltNumber();
  Strategy lang				= new Transformer.Languages();
  Strategy stdBoolProc		= new Transformer.ProcessingWait();
  Strategy rps				= new Transformer.RPS();
  Strategy stdFileSep			= new Transformer.StdFileSep();
  Strategy stdBoolComp			= new Transformer.StdCompress();

  /* custom transformers, kept apart from the default web profile transformers */

  Transformer[] customTransformers =
  { new Transformer("BROWSERURL",          "browserURL",                  "",                        stdLC),
    new Transformer("ISCLUSTERINGCONFIG",  "isClusteringConfigured",      "false",                   stdBool),
    new Transformer("PORTALDEBUGCACHE",    "PortalDebugCache",            "false",                   stdBool),
    new Transformer("PTPERFTESTPAGEURL",   "ptperf_test_page_url",        "PTPERF_TEST",             std),
    new Transformer("REDIRECTPAGE",        "redirect_page",               "redirect.html",           std),
    new Transformer("customHeaders",	   "customHeaders",               "PortalContentID;PortalRegistryName;PortalRegistryExpiresDate;PortalContentURL;PortalContentProvider;PortalActualURL", std)
  };
}
