/*
 * Serves a request from the cache under CacheManager's key for that request. It asks which scope
 * holds that key, reads from that scope, and returns the entry only when it is not stale; store
 * passes straight through to CacheManager.
 */
package psft.pt8.cache.handler;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.CacheManager;

public class DefaultCacheHandler implements RequestCacheHandler
{
	public static void store(String key, int scope, Cache cache, CacheInfo info)
	{
		CacheManager.store(key, scope, cache, info);
	}

	public Cache handleRequestForCache(PSHttpServletRequest request, CacheInfo info)
	{
		String key = CacheManager.getCacheKey(request);
		Cache cache = null;
		
		// determine where to look
		int nCacheScope = CacheManager.getCacheScopeForId(key, info);
		// A scope of -1 means no scope holds the key, so nothing is read and null is returned.
		if(nCacheScope != -1)
		{
			cache = CacheManager.get(key, nCacheScope, info);
		}  
		if ((cache != null) && !cache.isStale())
				return cache;
		
		return null;
	}

}
