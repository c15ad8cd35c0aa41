package psft.pt8.cache.manager;

import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.StringCacheId;

/**
 * The cached node information of a site in one language.
 */
public class _NodeCacheManager extends PathCacheManager
{
	static final StringCacheId NODE_NS = new StringCacheId("CACHESTORE.METADATA.NODE");

	public _NodeCacheManager(String psHome, String lang)
	{
		super(langPath(psHome, lang).addToPath(NODE_NS));
	}

	/**
	 * Empties the node store.
	 */
	public void invalidate()
	{
		PersistentHashMap store = findCacheStore();
		if (store != null)
			store.clear();
	}
}
