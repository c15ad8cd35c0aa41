package psft.pt8.cache.manager;

import java.util.ArrayList;
import java.util.Enumeration;

import psft.pt8.cache.CachePath;
import psft.pt8.cache.KeyToMultipleValuesHashMap;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.StorageScope;
import psft.pt8.cache.id.CacheId;

/**
 * Owns the root store every other cache store hangs from, and the registry of the paths of the
 * stores of each namespace (e.g. all menu stores), which the invalidations walk.
 */
public class RootCacheManager
{
	static final PersistentHashMap root = new PersistentHashMap();
	static final KeyToMultipleValuesHashMap nameSpacePaths = new KeyToMultipleValuesHashMap();

	public RootCacheManager()
	{
	}

	/**
	 * Drops every cached store and every registered path.
	 */
	public void purgeAll()
	{
		synchronized (root)
		{
			root.clear();
		}
		nameSpacePaths.clear();
	}

	/**
	 * @return the store at path p, or null when a store on the way is missing
	 */
	public static PersistentHashMap getCacheStoreForPath(CachePath p)
	{
		return getCacheStoreForPath(p, false);
	}

	/**
	 * Walks from the root store down the ids of p; with create, missing stores are made.
	 */
	public static PersistentHashMap getCacheStoreForPath(CachePath p, boolean create)
	{
		if (p == null)
			return null;
		PersistentHashMap store = root;
		int n = p.size();
		for (int i = 0; i < n && store != null; i++)
			store = store.getCacheStore(p.getCacheId(i), create);
		return store;
	}

	/**
	 * Records p as a store path of namespace ns; a path is recorded once.
	 */
	public static void registerPath(CacheId ns, CachePath p)
	{
		nameSpacePaths.put(ns, p.clone(), true);
	}

	public static CachePath[] getPathsForNameSpace(CacheId ns)
	{
		synchronized (nameSpacePaths)
		{
			ArrayList list = (ArrayList) nameSpacePaths.get(ns);
			if (list == null)
				return new CachePath[0];
			return (CachePath[]) list.toArray(new CachePath[list.size()]);
		}
	}

	public static void removePathsForNameSpace(CacheId ns)
	{
		nameSpacePaths.remove(ns);
	}

	/**
	 * Forgets every registered path that starts with first, e.g. all paths of a site.
	 */
	static void removePathsStartingWith(CacheId first)
	{
		synchronized (nameSpacePaths)
		{
			Enumeration e = nameSpacePaths.elements();
			while (e.hasMoreElements())
			{
				ArrayList list = (ArrayList) e.nextElement();
				for (int i = list.size() - 1; i >= 0; i--)
				{
					CachePath p = (CachePath) list.get(i);
					if (p.size() > 0 && first.equals(p.get(0)))
						list.remove(i);
				}
			}
		}
	}

	/**
	 * Removes from m the store holding the entries of the given scope.
	 */
	public static PersistentHashMap removeCacheStoreForScope(PersistentHashMap m, StorageScope scope)
	{
		if (m == null || scope == null)
			return null;
		return m.removeCacheStore(scope.getCanonicalKey());
	}

	static PersistentHashMap getRootStore()
	{
		return root;
	}
}
