package psft.pt8.auth;

import java.util.HashMap;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Web-server discovery of one server type. WebProfile loads the class named
 * "psft.pt8.auth." + first token of the server info + "Discovery".
 */
public interface WebProfileDiscovery
{
	/**
	 * Puts the discovered listen hosts, ports, SSL, JVM id and session cookie settings into
	 * discoveryItems ("ps.discovery.*", "AuthTokenDomain", "PortalHTTP(S)Port"). Returns true when
	 * discovery is complete; on false, "ps.discovery.error" tells why.
	 */
	boolean getServerProperties(HttpServletRequest request, ServletContext context, Properties cfgProps, HashMap discoveryItems);
}
