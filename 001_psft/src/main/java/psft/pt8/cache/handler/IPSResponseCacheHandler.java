package psft.pt8.cache.handler;

import java.util.HashMap;

import psft.pt8.adapter.IPSResponseAdapter;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.id.CacheId;
import psft.pt8.util.Content;

/**
 * Stores a response in the cache when its headers ask for it.
 */
public interface IPSResponseCacheHandler
{
	/**
	 * @return the entry stored, or null when the response is not cached
	 */
	Cache handleResponseForCache(CacheId id, HashMap headers, Object content, CacheInfo info);

	/**
	 * @return the entry stored, or null when the response is not cached
	 */
	Cache handleResponseForCache(PSHttpServletRequest request, Content content, IPSResponseAdapter response, CacheInfo info);
}
