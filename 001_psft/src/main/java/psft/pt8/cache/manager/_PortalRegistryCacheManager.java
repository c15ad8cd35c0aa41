package psft.pt8.cache.manager;

import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.id.StringCacheId;

/**
 * The cached portal registry of a portal reached by one URI.
 */
public class _PortalRegistryCacheManager extends PathCacheManager
{
	static final StringCacheId REGISTRY_NS = new StringCacheId("CACHESTORE.METADATA.REGISTRY");

	public _PortalRegistryCacheManager(String psHome, String lang, String portal, String uri)
	{
		super(portalURIPath(psHome, lang, portal, uri).addToPath(REGISTRY_NS));
	}

	/**
	 * Empties the registry store.
	 */
	public void invalidate()
	{
		PersistentHashMap store = findCacheStore();
		if (store != null)
			store.clear();
	}
}
