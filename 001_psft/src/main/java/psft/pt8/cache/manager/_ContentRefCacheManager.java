package psft.pt8.cache.manager;

import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.StringCacheId;

/**
 * The cached content references of a portal reached by one URI, keyed by object name.
 */
public class _ContentRefCacheManager extends PathCacheManager
{
	static final StringCacheId CREF_NS = new StringCacheId("CACHESTORE.METADATA.CREF");

	public _ContentRefCacheManager(String psHome, String lang, String portal, String uri)
	{
		super(portalURIPath(psHome, lang, portal, uri).addToPath(CREF_NS));
	}

	/**
	 * Drops the content reference stored under the object name.
	 */
	public void invalidateCrefByObjectName(StringCacheId objectName)
	{
		PersistentHashMap store = findCacheStore();
		if (store != null && objectName != null)
			store.removeCache(objectName);
	}
}
