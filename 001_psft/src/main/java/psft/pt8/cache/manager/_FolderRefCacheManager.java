package psft.pt8.cache.manager;

import psft.pt8.cache.ApplicationStorageScope;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.StorageScope;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;

/**
 * The cached folders of a portal reached by one URI: one store per storage scope (under the
 * scope's canonical key) holding the folders by name.
 */
public class _FolderRefCacheManager extends PathCacheManager
{
	static final StringCacheId FOLDER_NS = new StringCacheId("CACHESTORE.METADATA.FOLDER");

	/**
	 * The scope folders are kept in; folders are shared by all users.
	 */
	public StorageScope scope = new ApplicationStorageScope();

	public _FolderRefCacheManager(String psHome, String lang, String portal, String uri)
	{
		super(portalURIPath(psHome, lang, portal, uri).addToPath(FOLDER_NS));
	}

	/**
	 * Drops the folder id from the store of the given scope.
	 */
	public void invalidate(CacheId id, StorageScope scope)
	{
		PersistentHashMap store = findCacheStore();
		if (store == null || id == null || scope == null)
			return;
		PersistentHashMap scopeStore = store.getCacheStore(scope.getCanonicalKey(), false);
		if (scopeStore != null)
			scopeStore.removeCache(id);
	}
}
