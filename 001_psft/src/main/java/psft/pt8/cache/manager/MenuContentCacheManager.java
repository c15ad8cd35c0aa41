package psft.pt8.cache.manager;

import javax.xml.parsers.ParserConfigurationException;

import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.CacheLogger;
import psft.pt8.cache.CachePath;
import psft.pt8.cache.HierPersistentHashTable;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.RoleStorageScope;
import psft.pt8.cache.StorageScope;
import psft.pt8.cache.UserStorageScope;
import psft.pt8.cache.ApplicationStorageScope;
import psft.pt8.cache.id.BrowserCacheId;
import psft.pt8.cache.id.HierCacheKey;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.util.NameSpace;

/**
 * Menus cached on the web server. One store per site, language, portal, portal URI, browser
 * and menu type, registered in the CACHESTORE.CONTENT.MENU namespace; in it one hierarchical
 * table per storage scope, under the scope's canonical key, holds the menus by folder path.
 */
public class MenuContentCacheManager extends PathCacheManager
{
	public static final StringCacheId MENU_NS = new StringCacheId("CACHESTORE.CONTENT.MENU");

	/**
	 * The kind of menu asked for and the key of the user's personalization options: users with
	 * other options see other menus.
	 */
	public static class MenuType
	{
		private final String menuType;
		private final String optsKey;

		public MenuType(String menuType, String optsKey)
		{
			this.menuType = (menuType == null) ? "" : menuType;
			this.optsKey = (optsKey == null) ? "" : optsKey;
		}

		public String toString()
		{
			return new StringBuffer(menuType).append(";").append(optsKey).toString();
		}
	}

	public MenuContentCacheManager(String psHome, String lang, String portal, String portalURI, BrowserCacheId browser, MenuType type)
	{
		super(portalURIPath(psHome, lang, portal, portalURI).addToPath(MENU_NS)
				.addToPath(browser == null ? new BrowserCacheId(null, null, null) : browser)
				.addToPath(new StringCacheId(type == null ? "" : type.toString())));
	}

	/**
	 * Stores the menu under key in the table of its scope; a scope personalized for the
	 * request's user is stored for that user only.
	 * @return the entry stored
	 */
	public Cache store(HierCacheKey key, Cache cache, StorageScope scope, CacheInfo info)
	{
		if (key == null || cache == null || scope == null)
			return null;

		StorageScope target = scope;
		String oprId = (info == null) ? null : info.getOprId();
		if (oprId != null && !(scope instanceof UserStorageScope) && scope.isPersonalized(new OprScopeId(oprId)))
			target = new UserStorageScope(oprId);

		// a persistent entry gives its object to the table's file store, so the caller gets a copy
		Object obj = cache.getObject(false, false, false);
		PersistentHashMap menuStore = getMenuStore(true);
		PersistentHashMap scopeStore = menuStore.getCacheStore(target.getCanonicalKey(), true);
		scopeStore.putCache(key, cache);
		RootCacheManager.registerPath(MENU_NS, path);
		CacheLogger.logStore(getClass(), key, target.getCanonicalKey().toString());
		CacheLogger.logCachePut(MENU_NS.getId());
		if (cache.isCached())
			return cache;
		Cache copy = (Cache) cache.clone();
		copy.putObject(obj);
		return copy;
	}

	/**
	 * Looks the menu up for the request's user, then the user's roles, then everyone. A stale
	 * entry is dropped and not returned.
	 * @return the entry, or null on a miss
	 */
	public Cache get(HierCacheKey key, CacheInfo info)
	{
		if (key == null)
			return null;
		PersistentHashMap menuStore = getMenuStore(false);
		if (menuStore == null)
			return null;

		StorageScope[] scopes = new StorageScope[3];
		if (info != null && info.getOprId() != null)
			scopes[0] = new UserStorageScope(info.getOprId());
		Integer rolesKey = (info == null) ? null : info.getUserRolesKey();
		if (rolesKey != null)
			scopes[1] = new RoleStorageScope(rolesKey);
		scopes[2] = new ApplicationStorageScope();

		for (int i = 0; i < scopes.length; i++)
		{
			if (scopes[i] == null)
				continue;
			PersistentHashMap scopeStore = menuStore.getCacheStore(scopes[i].getCanonicalKey(), false);
			if (scopeStore == null)
				continue;
			Cache cache = scopeStore.getCache(key);
			if (cache == null || !cache.isCached())
				continue;
			if (cache.isStale())
			{
				scopeStore.removeCache(key);
				continue;
			}
			CacheLogger.logCacheHit(MENU_NS.getId());
			return cache;
		}
		CacheLogger.logCacheMiss(MENU_NS.getId());
		return null;
	}

	/**
	 * The menu store is a hierarchical table, so the scope tables it creates are too.
	 */
	private synchronized PersistentHashMap getMenuStore(boolean create)
	{
		CachePath parentPath = (CachePath) path.clone();
		StringCacheId last = (StringCacheId) parentPath.remove(parentPath.size() - 1);
		PersistentHashMap parent = RootCacheManager.getCacheStoreForPath(parentPath, create);
		if (parent == null)
			return null;
		synchronized (parent)
		{
			PersistentHashMap store = parent.getCacheStore(last, false);
			if (store != null || !create)
				return store;
			try
			{
				HierPersistentHashTable table = new HierPersistentHashTable();
				NameSpace ns = new NameSpace();
				for (int i = 0; i < path.size(); i++)
					ns.addToPath(path.get(i));
				table.setNameSpace(ns);
				parent.putCacheStore(last, table);
				return table;
			}
			catch (ParserConfigurationException e)
			{
				throw new RuntimeException("Error occured while creating HierPersistentHashTable", e);
			}
		}
	}
}
