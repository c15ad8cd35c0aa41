/*
 * Discovers WebLogic server settings for a servlet request and stores them as strings in a
 * caller-supplied map. getServerProperties reads listen hosts, ports and the JVM id from the local
 * ServerRuntime MBean. It then finds the session cookie name and domain, first from weblogic.xml
 * (located through the configPath property) and otherwise by sending a PS_DISCOVERY GET back to
 * the same servlet and choosing among the returned Set-Cookie headers. getCookieHeaders also fills
 * maxInactiveInterval as a side effect, which getServerProperties reads afterwards.
 */
package psft.pt8.auth;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import weblogic.jndi.Environment;
import weblogic.management.MBeanHome;
import weblogic.management.runtime.ServerRuntimeMBean;

public class WebLogicDiscovery implements WebProfileDiscovery, WebProfileConstants
{
	static final boolean DEBUG = false;
	/**
	 * Set-Cookie values starting with these prefixes are dropped before a session cookie is
	 * chosen.
	 */
	static final String PS_LOGINLIST = "PS_LOGINLIST=";
	static final String PS_TOKENEXPIRE = "PS_TOKENEXPIRE=";
	/**
	 * Filled by getCookieHeaders from the PS_DISCOVERY cookie value; it is null until such a
	 * cookie arrives and is never reset, so a value persists across calls on the same instance.
	 */
	String maxInactiveInterval = null;
	
	/**
	 * Returns true only after a session cookie's name and domain are stored along with
	 * ps.discovery.complete; other paths store ps.discovery.error and return false, and exceptions
	 * are logged and stored rather than thrown.
	 */
	public boolean getServerProperties(HttpServletRequest request, ServletContext context, Properties cfgProps, HashMap discoveryItems)
	{
		// Must be set here before readInternalXml runs, because that method reads configPath from
		// it.
		this.cfgProps = cfgProps;
		Properties sysProps = System.getProperties();
		MBeanHome homeMBean = null;
		Context ctx = null;
		
		String username = "PsftUser";
		String password = "<password>";
		
		try
		{
			// This instance's server name selects its ServerRuntime MBean below.
			String serverName = sysProps.getProperty("weblogic.Name");
			
			// Create the environment
			Environment env = new Environment();
			env.setSecurityPrincipal(username); 
			env.setSecurityCredentials(password); 
		
			// Get a local InitialContext using the environment 
			ctx = env.getInitialContext(); 
			
			//Lookup the local MBeanHome object using its deployed JNDI name
			homeMBean = (MBeanHome)ctx.lookup(MBeanHome.LOCAL_JNDI_NAME);
			
			if (homeMBean == null)
			{
				System.err.println("ERROR: WebLogicDiscovery"
					+ " InitialContext.lookup failed, homeMBean: "
					+ MBeanHome.LOCAL_JNDI_NAME
					);
				
				discoveryItems.put("ps.discovery.error",
					"<html><title>WebLogic configuration issue found</title>" +
					"<body><h3>Not able to determine the homeMBean for:"
					+ " " + MBeanHome.LOCAL_JNDI_NAME
					+ " " + "Login cannot continue."
					+ "</h3>"
					+ "<h5>Solution: Check the web server log files for more details."
					+ " If they aren't helpfull then reinstall WebLogic."
					+ "</h5>"
					+ "</body></html>"
					);
				
				return false;
			}
			
			String domainName = homeMBean.getDomainName();
			
			// A missing or empty domain name is recorded as the literal "(null)".
			if (domainName == null || domainName.length()<1)
			{
				domainName = "(null)";
			}
			
			ServerRuntimeMBean rt = (ServerRuntimeMBean)homeMBean.getRuntimeMBean(serverName, "ServerRuntime");
			
			// getBoolString turns any non-"true" value, including a missing attribute, into
			// "false".
			Object listenPortEnabled = getBoolString (safeGetAttribute(rt, "ListenPortEnabled"));
			String[] listeners = getTokens (safeGetAttribute(rt, "ListenAddress"));
			
			Object listenPort = safeGetAttribute(rt, "ListenPort");
			
			// Falls back to 80 here and to 443 for SSL below when the attribute is missing or
			// empty.
			if (listenPort == null || listenPort.toString().length()<1)
			{
				listenPort = "80";
			}
			
			Object sslListenPortEnabled = getBoolString (safeGetAttribute(rt, "SSLListenPortEnabled"));
			
			String[] sslListeners = getTokens (safeGetAttribute(rt, "SSLListenAddress"));
			
			Object sslListenPort = safeGetAttribute(rt, "SSLListenPort");
			
			if (sslListenPort == null || sslListenPort.toString().length()<1)
			{
				sslListenPort = "443";
			}
			
			Object jvmId = jvmId = safeGetAttribute(rt, "JVMID");
			
			if (jvmId == null || jvmId.toString().length()<1)
			{
				jvmId = "Not available";
			}
			
			discoveryItems.put("ps.discovery.domainName", domainName);
			discoveryItems.put("ps.discovery.listenHost", listeners[0]);
			discoveryItems.put("ps.discovery.listenAddress", listeners[1]);
			discoveryItems.put("ps.discovery.listenPort", listenPort.toString());
			discoveryItems.put("ps.discovery.listenPortEnabled", listenPortEnabled.toString());
			
			// Each port is also stored under a second key, PortalHTTPPort here and PortalHTTPSPort
			// below.
			discoveryItems.put("PortalHTTPPort", listenPort.toString());
			
			discoveryItems.put("ps.discovery.sslListenHost", sslListeners[0]);
			discoveryItems.put("ps.discovery.sslListenAddress", sslListeners[1]);
			discoveryItems.put("ps.discovery.sslListenPort", sslListenPort.toString());
			discoveryItems.put("ps.discovery.sslListenPortEnabled", sslListenPortEnabled.toString());
			
			discoveryItems.put("PortalHTTPSPort", sslListenPort.toString());
			
			discoveryItems.put("ps.discovery.JVMID", jvmId.toString());
			
			// getSession(false) creates no session, so the interval is recorded only when one
			// already exists.
			if (request.getSession(false) != null)
			{
				discoveryItems.put("ps.discovery.maxInactiveInterval", "" + request.getSession(false).getMaxInactiveInterval());
			}
			
			// Settings from weblogic.xml take priority; the loopback HTTP request is made only
			// when they cannot be read.
			Cookie cookie = readInternalXml();
			
			if (cookie == null)
			{
				// getNumber gives -1 for a non-numeric port, and a URL with port -1 uses the
				// protocol's default port. A PS_DISCOVERY interval, if one arrived, then replaces
				// the session value stored above.
				cookie = getSessionCookie(listeners[0], getNumber(listenPort), request);
				
				if (maxInactiveInterval != null)
				{
					discoveryItems.put("ps.discovery.maxInactiveInterval", maxInactiveInterval);
				}
			}
			
			if (cookie != null)
			{
				// A missing domain is stored as an empty string; otherwise it is lower-cased.
				String domain = cookie.getDomain();
				
				if (domain != null)
				{
					domain = domain.toLowerCase();
				}
				else
				{
					domain = "";
				}
				
				// The domain and the name are each written under two keys.
				discoveryItems.put("ps.discovery.sessionCookieDomain", domain);
				discoveryItems.put("AuthTokenDomain", domain);
								
				discoveryItems.put("ps.discovery.sessionCookieName", cookie.getName());
				discoveryItems.put("portalServletSessionCookieName", cookie.getName());
				
				discoveryItems.put("ps.discovery.complete", "true");
				return true;
			}
			else
			{
				discoveryItems.put("ps.discovery.error",
					"<html><title>WebLogic configuration issue found</title>" +
					"<body><h3>"
					+ "Not able to determine the session cookie settings."
					+ " " + "Login cannot continue."
					+ "</h3>"
					+ "<h5>Solution: Check the web server log files for more details."
					+ " If they aren't helpfull then reinstall WebLogic."
					+ "</h5>"
					+ "</body></html>"
					);
			}
		}
		catch (Exception x)
		{
			System.err.println(x);
			x.printStackTrace(System.err);
			discoveryItems.put("ps.discovery.error", x.toString());
		}
		
		return false;
	}
	
	/**
	 * Any Throwable becomes null, so one unreadable attribute falls back to its default instead of
	 * ending discovery.
	 */
	private Object safeGetAttribute(ServerRuntimeMBean rt, String name)
	{
		try
		{
			return rt.getAttribute(name);
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	/**
	 * Host and address used when the runtime reports no listen address.
	 */
	static String[] defaultAddress = {"localhost","127.0.0.1"};
	
	static final String setCookieHdr = "Set-Cookie";
	
	private String[] getTokens(Object obj)
	{
		String objStr = null ;
		
		if (obj != null && (objStr = obj.toString()).length() != 0)
		{
			String[] tokenStrs = new String[2];
			
			System.arraycopy(defaultAddress, 0, tokenStrs, 0, 2);
			
			StringTokenizer tokens = new StringTokenizer(objStr, "/");
			
			for (int i = 0; i < 2 && i < tokenStrs.length && tokens.hasMoreTokens(); i++)
			{
				tokenStrs[i] = tokens.nextToken().toLowerCase();
			}
				
			return tokenStrs;
		}
		else
		{
			return defaultAddress;
		}
	}
	
	private String getBoolString(Object obj)
	{
		String ret = "false";
		
		if (obj != null && obj.toString().equalsIgnoreCase("true"))
		{
			ret = "true";	
		}
		
		return ret;
	}
	
	/**
	 * -1 signals null or unparseable input.
	 */
	private int getNumber(Object obj)
	{
		if (obj == null)
		{
			return -1;
		}
		
		try
		{
			return Integer.parseInt(obj.toString());
		}
		catch (NumberFormatException x)
		{
			return -1;
		}
	}
	
	/**
	 * Requests this servlet's own URI with cmd=PS_DISCOVERY on the local listen address, then
	 * picks a session cookie from the response's Set-Cookie headers. Returns null on connection
	 * failure, when no cookie is set, or when no candidate scores high enough.
	 */
	private Cookie getSessionCookie(String listenAddress, int listenPort, HttpServletRequest req)
	{
		URL url = null;
		HttpURLConnection conn = null;
		URLStreamHandler handler = null;
		int respCode = 200;
		boolean retried = false;
		String authHeader = null;
		ArrayList retList = null;
		
		try
		{
			// Runs at most twice: a 401 is retried once with the client's Authorization header. A
			// second 401, a missing WWW-Authenticate header, or a client without the header breaks
			// out, and the 401 response's cookies are examined anyway.
			while (true)
			{
				url = new URL("http", listenAddress, listenPort, req.getRequestURI() + "?cmd=" + "PS_DISCOVERY");
				
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				if (authHeader != null)
				{
					conn.setRequestProperty("Authorization", authHeader);
				}
				// don't follow redirects
				conn.setInstanceFollowRedirects(false);
				conn.setDoInput(true);
				conn.connect();
				
				// What does the Servlet respond with?
				respCode = conn.getResponseCode();
				
				if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED)
				{
					if (retried)
					{
						System.err.println("ERROR: PS_DISCOVERY \"Not Authorized\" retry failed!");
						break;
					}
					
					retried = true;
					String auth = conn.getHeaderField("WWW-Authenticate");
					
					if (auth == null || auth.length()<=0)
					{
						System.err.println("ERROR: PS_DISCOVERY got a \"Not Authorized\" response but couldn't find \"Basic\" header!");
						break;
					}
					
					authHeader = req.getHeader("Authorization");
					
					if (authHeader == null || authHeader.length()<=0)
					{
						System.err.println("ERROR: PS_DISCOVERY got a \"Not Authorized\" response but client didn't have a header!");
						break;
					}
					
					// Retry with the client's authorization header set.
					conn.disconnect();
					conn = null;
					continue;
				}
				
				break;
			}
			
			ArrayList candidates = getCookieHeaders(conn);
			int listSize = candidates.size();
			
			// A single candidate is returned without scoring.
			if (listSize == 1)
			{
				return parseCookie((String)candidates.get(0));
			}
			
			if (listSize == 0)
			{
				// no cookies set
				return null;
			}
			
			// With several candidates, the strictly higher score wins, so ties keep the earlier
			// one. The winner must exceed 25: a name containing only "jsessionid" (25) is
			// rejected, while "jsessionid" plus "-portal-" (50) is accepted.
			int hiScore = 0;
			Cookie hiCookie = null;
			
			for (int x = 0; x < listSize; x++)
			{
				String cookieStr = (String)candidates.get(x);
				Cookie cookie = parseCookie(cookieStr);
				int score = scoreCookie(cookie);
				
				if (score > hiScore)
				{
					hiScore = score;
					hiCookie = cookie;
				}
			}
			
			if (hiScore > 25)
			{
				return hiCookie;
			}
			
			return null;
		}
		catch (ConnectException x)
		{
			System.err.println("The connection attempt failed. Message: "
				+ x.getMessage()
				+ "\n"
				+ "The host is probably down."
				);
			
			x.printStackTrace(System.err);
			return null;
		}
		catch (Throwable t)
		{
			System.err.println("WebLogicDiscovery: url connection caught: " + t);
			t.printStackTrace(System.err);
			return null;
		}
		finally
		{
			// Runs on every exit, including the returns inside try, so each connection is
			// disconnected.
			if (conn != null)
			{
				conn.disconnect();
				conn = null;
			}
		}
	}
	
	private void printRequestHeaders(HttpServletRequest req, PrintWriter out)
	{
		Enumeration e = req.getHeaderNames();
		String nm;
		while (e.hasMoreElements())
		{
			nm = e.nextElement().toString();
			out.println(nm + ": " + req.getHeader(nm));
		}
	}
	
	/**
	 * Walks header fields by index until getHeaderField returns null. Keys are compared
	 * case-insensitively, so a field with a null key, such as the status line, never matches.
	 */
	private ArrayList getCookieHeaders(URLConnection conn)
	{
		ArrayList candidates = new ArrayList(5);
		int i = 0;
		int eq;
		
		for (String cookieStr = null; null != (cookieStr = conn.getHeaderField(i));)
		{
			// i is incremented for every field, matching or not, which is what moves the loop
			// forward.
			if (setCookieHdr.equalsIgnoreCase(conn.getHeaderFieldKey(i++)))
			{
				if (cookieStr.startsWith(PS_TOKENEXPIRE)
					|| cookieStr.startsWith(PS_LOGINLIST)
					)
				continue;
				
				// The PS_DISCOVERY value carries the inactive interval; for "PS_DISCOVERY=1800;
				// Path=/" the text before the first ';' or ',' gives "1800".
				if (cookieStr.startsWith("PS_DISCOVERY="))
				{
					eq = cookieStr.indexOf('=');
					StringTokenizer valTok = new StringTokenizer(cookieStr.substring(eq+1), ";,");
					
					if (valTok.hasMoreTokens())
					{
						maxInactiveInterval = valTok.nextToken();
					}
					
					continue;
				}
				
				candidates.add(cookieStr);
			}
		}
		
		return candidates;
	}
	
	/**
	 * The first name=value pair becomes the Cookie, later Domain and Path attributes are applied,
	 * and other attributes are ignored. Tokens without '=', such as Secure, are skipped. For
	 * example, "JSESSIONID=abc; Domain=.x.com; Path=/" gives name JSESSIONID, value abc, domain
	 * .x.com and path /.
	 */
	private Cookie parseCookie(String cookieHdr)
	{
		Cookie cookie = null;
		StringTokenizer nvps = new StringTokenizer(cookieHdr, ";,");
		
		while (nvps.hasMoreTokens())
		{
			String nam = null;
			String val = null;
			
			StringTokenizer t = new StringTokenizer(nvps.nextToken(), "=");
			
			if (t.hasMoreTokens())
			{
				nam = t.nextToken().trim();
			}
			
			if (t.hasMoreTokens())
			{
				val = t.nextToken().trim();
			}
			
			if (val != null)
			{
				// An Expires date contains a comma, which the outer tokenizer splits on, so the
				// following token is consumed here to keep the rest of the date from being read as
				// a pair.
				if (nam.equalsIgnoreCase("Expires"))
				{
					val += nvps.nextToken().trim();
					continue;
				}
				
				if (cookie == null)
				{
					cookie = new Cookie(nam, val);
					
					continue;
				}
				
				if (nam.equalsIgnoreCase("Domain"))
				{
					cookie.setDomain(val);
					
					continue;
				}
				
				if (nam.equalsIgnoreCase("Path"))
				{
					cookie.setPath(val);
				}
			}
		}
		
		return cookie;
	}
	
	/**
	 * Adds 50 for each local address whose host name, dotted IP or dashed IP (for example
	 * 10-0-0-5) appears in the lower-cased cookie name, plus 25 each for "jsessionid" and
	 * "-portal-".
	 */
	private int scoreCookie(Cookie cookie)
	{
		if (cookie == null)
		{
			return 0;
		}

		int score = 0;
		String lowerName = cookie.getName().toLowerCase();
		
		try
		{
			// Look for our IP address and/or host name in the cookie's name
			InetAddress addr = InetAddress.getLocalHost();
			InetAddress[] addrs = InetAddress.getAllByName(addr.getHostName());
			
			for (int i = 0; i < addrs.length; i++)
			{
				String addrStr = addrs[i].getHostAddress();
				String addrStr2 = addrStr.replace('.','-');
				
				if (lowerName.indexOf(addrs[i].getHostName().toLowerCase())!=-1 ||
					lowerName.indexOf(addrStr)!=-1 ||
					lowerName.indexOf(addrStr2)!=-1)
				{
					score += 50;
				}
			}
		}
		catch (UnknownHostException x) {}
		
		if (lowerName.indexOf("jsessionid")!=-1) { score += 25; }
		if (lowerName.indexOf("-portal-")!=-1) { score += 25; }
		
		return score;
	}
	
	// Simple XML parser for the WebLogic config file
	public static class ParseState
	{
		/**
		 * id selects the element sought: 0 looks for a param-name equal to the requested name, and
		 * 1 then takes the content of the following param-value.
		 */
		String prev = "";
		String tok = "";
		String[] ids = {"param-name","param-value"};
		int id = 0;
		StringTokenizer tokens;
		
		public ParseState(StringBuffer buf)
		{
			// Delimiters come back as tokens, so '<' and '>' appear between the text pieces.
			tokens = new StringTokenizer(buf.toString(), "><", true);
		}
		
		/**
		 * Keeps the previous token in prev and skips whitespace-only tokens; nextToken throws
		 * NoSuchElementException if called with no tokens left.
		 */
		public String cycle()
		{
			prev = tok;
			tok = tokens.nextToken().trim();
			
			while (tok!=null && tok.length()==0 && tokens.hasMoreTokens())
			{
				tok = tokens.nextToken().trim();
			}
			
			return tok;
		}
		
		/**
		 * Returns the text just before the next '<', which is an element's content; for
		 * "CookieName</param-name>" it returns "CookieName". If '>' directly precedes '<', the
		 * element is empty and "" is returned.
		 */
		public String getIdBetweenDelims()
		{
			// Scan until we find a starting delimiter
			tok = cycle();
			
			while (!tok.equals("<"))
			{
				tok = cycle();
			}
			
			if (prev.equals(">"))
			{
				return "";
			}
			
			return prev;
		}
		
		/**
		 * Matches a '>' whose previous token is the sought tag name, so closing tags such as
		 * "/param-name" are not matched. After a matching name, the recursive call returns the
		 * next param-value content, and its argument is never compared. Parsing continues from the
		 * current position, so later calls see only later entries; null means the input ran out.
		 */
		public String nextParamValue(String paramName)
		{
			String t;
			
			while (tokens.hasMoreTokens())
			{
				t = cycle();
				
				if (t.length()==1)
				{
					char ch = t.charAt(0);
					
					if (ch=='>' && prev.equalsIgnoreCase(ids[id]))
					{
						if (id==0)
						{
							if ((t=getIdBetweenDelims()).equalsIgnoreCase(paramName))
							{
								id = 1;
								
								return nextParamValue("(the value)");
							}
						}
						else
						{
							id = 0;
							
							return getIdBetweenDelims();
						}
					}
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Reads the cookie name and domain from weblogic.xml; "internal" is only a placeholder value,
	 * since the caller uses just the name and domain. Returns null when the path, file or
	 * CookieName is unavailable, so the caller falls back to the HTTP request.
	 */
	private Cookie readInternalXml()
	{
		String cfgPath = cfgProps.getProperty("configPath", "");
		
		if (cfgPath.length()<1)
		{
			System.err.println("ERROR: WebLogicDiscovery couldn't find the config path property!"
				+ " Attempting alternate methods..."
				);
			
			return null;
		}
		
		// "/PORTAL/WEB-INF/" is 16 characters, so "/app/PORTAL/WEB-INF/psftdocs/x" becomes
		// "/app/PORTAL/WEB-INF/weblogic.xml". Without that segment, the file is sought two
		// directories above configPath.
		int lx = cfgPath.lastIndexOf("/PORTAL/WEB-INF/");
		
		if (lx==-1)
		{
			cfgPath += "/../../weblogic.xml";
		}
		else
		{
			cfgPath = cfgPath.substring(0,lx+16) + "weblogic.xml";
		}
		
		BufferedReader r = null;
		StringBuffer buf = new StringBuffer(4096);
		String ln;
		ParseState st;
		
		try
		{
			r = new BufferedReader(new FileReader(cfgPath));
			
			// Lines are joined without separators, because the tokenizer relies only on the angle
			// brackets.
			for (ln = r.readLine(); ln!=null; ln = r.readLine())
			{
				buf.append(ln);
			}
			
			st = new ParseState(buf);
			String cName = st.nextParamValue("CookieName");
			
			if (cName == null)
			{
				System.err.println("ERROR: WebLogicDiscovery couldn't find the \"CookieName\" setting in:" +
					cfgPath +
					" Attempting alternate methods..."
					);
				
				return null;
			}
			
			Cookie c = new Cookie(cName, "internal");
			// CookieDomain is first sought after the CookieName entry; if it appears earlier in
			// the file, a fresh ParseState rescans from the start.
			String cDomain = st.nextParamValue("CookieDomain");
			
			if (cDomain != null)
			{
				c.setDomain(cDomain);
			}
			else
			{
				st = new ParseState(buf);
				cDomain = st.nextParamValue("CookieDomain");
				
				if (cDomain != null)
				{
					c.setDomain(cDomain);
				}
			}
			
			return c;
		}
		catch (IOException e)
		{
			e.printStackTrace(System.err);
			
			System.err.println("ERROR: WebLogicDiscovery had an error reading the configuration!"
				+ " Attempting alternate methods..."
				);
			
			return null;
		}
		finally
		{
			try
			{
				if (r!=null) r.close();
			}
			catch (Exception x) {}
		}
	}
	
	/**
	 * Assigned on each getServerProperties call before readInternalXml reads it.
	 */
	Properties cfgProps = null;
}
