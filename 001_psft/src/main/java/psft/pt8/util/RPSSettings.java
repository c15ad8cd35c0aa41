package psft.pt8.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * The reverse proxy servers of a site, from the web profile value RPS. Each rule reads
 * "proxyhost://servername:httpport:httpsport"; rules are separated by new lines, ';', ',' or
 * blanks. A request coming from a listed proxy host is answered with the server name and the
 * port of the proxy, so the URLs built for the browser point at the proxy.
 */
public class RPSSettings implements Serializable
{
	private HashMap m_rules = new HashMap();

	/**
	 * @param settings the rules, lowercased; malformed rules are left out
	 */
	public RPSSettings(String settings)
	{
		if (settings == null)
			return;
		StringTokenizer st = new StringTokenizer(settings, "\r\n;, \t");
		while (st.hasMoreTokens())
		{
			String rule = st.nextToken();
			int sep = rule.indexOf("://");
			if (sep <= 0)
				continue;
			String proxyHost = rule.substring(0, sep);
			// servername:httpport:httpsport
			String rest = rule.substring(sep + 3);
			int c2 = rest.lastIndexOf(':');
			int c1 = (c2 > 0) ? rest.lastIndexOf(':', c2 - 1) : -1;
			if (c1 <= 0)
				continue;
			m_rules.put(proxyHost, new RPSInfo(rest.substring(0, c1), rest.substring(c1 + 1, c2), rest.substring(c2 + 1)));
		}
	}

	/**
	 * @param remoteHost the lowercased host name or address the request came from
	 * @return the rule for that proxy, or null when the host is no listed proxy
	 */
	public RPSInfo getRPSInfo(String remoteHost)
	{
		if (remoteHost == null)
			return null;
		return (RPSInfo) m_rules.get(remoteHost);
	}

	/**
	 * Server name and ports a proxy is reached by.
	 */
	public static class RPSInfo implements Serializable
	{
		private String m_sServerName;
		private String m_sHttpPort;
		private String m_sHttpsPort;

		RPSInfo(String serverName, String httpPort, String httpsPort)
		{
			m_sServerName = serverName;
			m_sHttpPort = httpPort;
			m_sHttpsPort = httpsPort;
		}

		public String getServerName()
		{
			return m_sServerName;
		}

		public String getServerHttpPort()
		{
			return m_sHttpPort;
		}

		public String getServerHttpsPort()
		{
			return m_sHttpsPort;
		}
	}
}
