package psft.pt8.cache.handler;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfo;

/**
 * Looks a request up in the cache before it goes to the application server.
 */
public interface RequestCacheHandler
{
	/**
	 * @return the cached answer to the request, or null on a miss
	 */
	Cache handleRequestForCache(PSHttpServletRequest request, CacheInfo info);
}
