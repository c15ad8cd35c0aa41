package psft.pt8.auth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import psft.pt8.cache.id.AppServerCacheId;
import psft.pt8.cache.id.StringCacheId;

/**
 * Which sites use which application server, so a cache invalidation for one app server reaches
 * every site it serves. A site's psserver value may list several servers ("//h1:9000,//h2:9000");
 * each is recorded as "<host>:<port>", the form of AppServerCacheId.
 */
public class AppServerToSiteNameMap
{
	// AppServerCacheId -> List of StringCacheId (site names)
	private final Map map = new HashMap();

	public synchronized void putSiteNameForAppServer(String appServer, String siteName)
	{
		if (appServer == null || siteName == null)
			return;

		StringCacheId site = new StringCacheId(siteName);
		StringTokenizer servers = new StringTokenizer(appServer, ",");
		while (servers.hasMoreTokens())
		{
			AppServerCacheId id = toId(servers.nextToken());
			List sites = (List) map.get(id);
			if (sites == null)
			{
				sites = new ArrayList();
				map.put(id, sites);
			}
			if (!sites.contains(site))
				sites.add(site);
		}
	}

	public synchronized void siteRemoved(String siteName)
	{
		StringCacheId site = new StringCacheId(siteName);
		for (Iterator it = map.values().iterator(); it.hasNext();)
		{
			List sites = (List) it.next();
			sites.remove(site);
			if (sites.isEmpty())
				it.remove();
		}
	}

	/**
	 * A copy of the site ids (StringCacheId) served by the app server, or null when it serves none.
	 */
	public synchronized ArrayList getSiteListForAppServer(AppServerCacheId appServer)
	{
		if (appServer == null)
			return null;
		List sites = (List) map.get(toId(appServer.getId()));
		return (sites == null) ? null : new ArrayList(sites);
	}

	// "//host:port" and "host:port" name the same server
	private static AppServerCacheId toId(String appServer)
	{
		String s = appServer.trim();
		if (s.startsWith("//"))
			s = s.substring(2);
		return new AppServerCacheId(s);
	}
}
