package psft.pt8.cache.manager;

import psft.pt8.cache.CacheLogger;
import psft.pt8.cache.id.CacheId;

/**
 * Everything cached for one site (languages, portal registries, content references, nodes and
 * menus) sits in the site's store.
 */
public class SiteCacheManager extends PathCacheManager
{
	private final CacheId site;

	public SiteCacheManager(String site)
	{
		super(sitePath(site));
		this.site = siteId(site);
	}

	/**
	 * Drops the site's store with all it holds, and forgets the store paths under it.
	 */
	public void invalidateSite()
	{
		RootCacheManager.getRootStore().removeCacheStore(site);
		RootCacheManager.removePathsStartingWith(site);
		CacheLogger.logDeletion(getClass(), site, "Site cache invalidated.");
	}
}
