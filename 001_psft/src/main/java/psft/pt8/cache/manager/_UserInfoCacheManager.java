package psft.pt8.cache.manager;

import psft.pt8.cache.CachePath;
import psft.pt8.cache.PersistentHashMap;
import psft.pt8.cache.UserInfo;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.id.StringCacheId;

/**
 * The roles and options of each signed-on user, by operator id; the user's menu invalidation
 * reads the roles from here.
 */
public class _UserInfoCacheManager extends PathCacheManager
{
	static final StringCacheId USERINFO_NS = new StringCacheId("CACHESTORE.USERINFO");

	public _UserInfoCacheManager()
	{
		super(new CachePath().addToPath(USERINFO_NS));
	}

	public void store(OprScopeId id, UserInfo info)
	{
		if (id == null || info == null)
			return;
		getCacheStore().put(id, info);
	}

	public UserInfo get(OprScopeId id)
	{
		PersistentHashMap store = findCacheStore();
		if (store == null || id == null)
			return null;
		return (UserInfo) store.get(id);
	}

	public void invalidate(OprScopeId id)
	{
		PersistentHashMap store = findCacheStore();
		if (store != null && id != null)
			store.removeCache(id);
	}
}
