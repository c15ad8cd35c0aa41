package psft.pt8.cache;

import psft.pt8.cache.id.CacheId;

/**
 * A store that holds other stores (nested cache tables) under cache ids.
 */
public interface CacheStoreStore
{
	/**
	 * @return the store under id; with bCreate a missing one is created and put first
	 */
	PersistentHashMap getCacheStore(CacheId id, boolean bCreate);

	/**
	 * @return the store held before under id, if it was one
	 */
	PersistentHashMap putCacheStore(CacheId id, PersistentHashMap store);

	boolean containsCacheStore(CacheId id);

	/**
	 * @return the store removed, or null when id held none
	 */
	PersistentHashMap removeCacheStore(CacheId id);
}
