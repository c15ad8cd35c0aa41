package psft.pt8.cache.id;

import java.io.Serializable;

/**
 * Identifies an entry or a store in the cache. Ids are used as table keys and as path
 * elements, so implementations compare by value; toString gives the raw id.
 */
public interface CacheId extends Serializable
{
	String getId();
}
