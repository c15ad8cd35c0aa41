package psft.pt8.cache;

/**
 * Settings shared by the cache classes.
 */
public interface CacheConstants
{
	/**
	 * Extra debug output; taken from cacheDebug in the cache configuration when first read.
	 */
	boolean DEBUGCACHE = CacheUtil.getCacheDebug();
}
