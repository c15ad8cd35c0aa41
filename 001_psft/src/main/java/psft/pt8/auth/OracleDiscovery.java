/*
 * Fills the discovery map from the Oracle web server configuration object returned by
 * WebServerConfigFactory, which is fetched again on each call. Except for the session timeout,
 * which prefers an existing HTTP session, every value comes from that configuration object.
 */
package psft.pt8.auth;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import psft.pt8.wsconfig.WebServerConfig;
import psft.pt8.wsconfig.WebServerConfigFactory;

/**
 * Discovers server parameters from the Oracle web server configuration.
 */
public class OracleDiscovery implements WebProfileDiscovery, WebProfileConstants{


    /**
     * Constructor
     */
    public OracleDiscovery (){}


    /**
     * Interface method implementation {@link WebProfileDiscovery} 
     */
	public boolean getServerProperties(HttpServletRequest request, ServletContext servletContext, Properties pProperties,HashMap ht){
    // Must run before any getter below, because it replaces webServerConfig with a fresh object
    // from the factory.
    configure();
    ht.put("ps.discovery.listenHost", webServerConfig.getHttpHostName());
    ht.put("ps.discovery.listenAddress", webServerConfig.getHttpHostAddress());
    // Numeric ports are stored as strings, and each one is also copied to the PortalHTTPPort or
    // PortalHTTPSPort key.
    ht.put("ps.discovery.listenPort", Integer.toString(webServerConfig.getHttpPort()));
    ht.put("ps.discovery.listenPortEnabled", Boolean.toString(webServerConfig.getHttpEnabled()));
    ht.put("ps.discovery.sslListenHost", webServerConfig.getSslHostName());
    ht.put("ps.discovery.sslListenAddress", webServerConfig.getSslHostAddress());
    ht.put("ps.discovery.sslListenPort", Integer.toString(webServerConfig.getSslPort()));
    ht.put("ps.discovery.sslListenPortEnabled", Boolean.toString(webServerConfig.getSslEnabled()));

    ht.put("PortalHTTPPort",Integer.toString(webServerConfig.getHttpPort()));
    ht.put("PortalHTTPSPort",Integer.toString(webServerConfig.getSslPort()));

    ht.put("ps.discovery.JVMID", webServerConfig.getJvmId());

    // getSession(false) does not create a session, so a request without one falls back to the
    // configured timeout.
    if (request.getSession(false)!=null)
        ht.put("ps.discovery.maxInactiveInterval", Integer.toString(request.getSession().getMaxInactiveInterval()));
    else
        ht.put("ps.discovery.maxInactiveInterval", Integer.toString(webServerConfig.getMaxInactiveInterval()));

    ht.put("ps.discovery.sessionCookieDomain", webServerConfig.getSessionCookieDomain());
    // The cookie domain doubles as the auth token domain, matching the key the WebSphere discovery
    // also sets.
    ht.put("AuthTokenDomain",webServerConfig.getSessionCookieDomain());
  
    ht.put("ps.discovery.sessionCookieName", webServerConfig.getSessionCookieName());
    ht.put("portalServletSessionCookieName", webServerConfig.getSessionCookieName());
    ht.put("ps.discovery.complete", "true");


	// Always reports success; this path never writes "ps.discovery.error".
	return true;
	}


    /**
     * Web server configuration
     */
    private WebServerConfig webServerConfig = null;


    /**
     * Performs the configuration
     */
    private void configure(){
        webServerConfig = WebServerConfigFactory.getOracleWebServerConfig();
    }   
}
