package psft.pt8.cache;

import psft.pt8.cache.id.CacheId;
import psft.pt8.util.Path;

/**
 * The location of a cache store: the CacheIds leading to it from the root store.
 */
public class CachePath extends Path
{
	public CachePath()
	{
		super("/");
	}

	public CachePath addToPath(CacheId id)
	{
		super.addToPath(id);
		return this;
	}

	public synchronized Object clone()
	{
		CachePath p = new CachePath();
		for (int i = 0; i < size(); i++)
			p.add(get(i));
		return p;
	}

	public CacheId getCacheId(int i)
	{
		return (CacheId)get(i);
	}
}
