package psft.pt8.cache.manager;

import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.LangCodeCacheId;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.util.PSPathUtil;

/**
 * A manager of the one store that sits at a fixed path under the root store. Paths of site
 * data run site, language, then portal metadata: site/lang/CACHESTORE.METADATA.PORTAL/portal/uri.
 */
public abstract class PathCacheManager
{
	static final StringCacheId PORTAL_NS = new StringCacheId("CACHESTORE.METADATA.PORTAL");

	protected final CachePath path;

	PathCacheManager(CachePath path)
	{
		this.path = path;
	}

	/**
	 * The store of this manager, created when missing.
	 */
	public PersistentHashMap getCacheStore()
	{
		return RootCacheManager.getCacheStoreForPath(path, true);
	}

	/**
	 * The store of this manager, or null when nothing was ever stored there.
	 */
	PersistentHashMap findCacheStore()
	{
		return RootCacheManager.getCacheStoreForPath(path, false);
	}

	/**
	 * Site ids are the site names as the configuration folders name them: "/ps_2" gives "ps".
	 */
	public static CacheId siteId(String psHome)
	{
		String site = (psHome == null) ? "" : psHome.trim();
		while (site.startsWith("/"))
			site = site.substring(1);
		if (site.length() > 0)
			site = PSPathUtil.cleanupPsHome(site);
		return new StringCacheId(site);
	}

	static CachePath sitePath(String psHome)
	{
		return new CachePath().addToPath(siteId(psHome));
	}

	public static CachePath langPath(String psHome, String lang)
	{
		return sitePath(psHome).addToPath(new LangCodeCacheId(lang));
	}

	static CachePath portalPath(String psHome, String lang, String portal)
	{
		return langPath(psHome, lang).addToPath(PORTAL_NS).addToPath(new StringCacheId(portal));
	}

	static CachePath portalURIPath(String psHome, String lang, String portal, String uri)
	{
		return portalPath(psHome, lang, portal).addToPath(new StringCacheId(uri));
	}
}
