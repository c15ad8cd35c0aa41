package psft.pt8.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.cache.manager.PathCacheManager;
import psft.pt8.cache.manager.RootCacheManager;
import psft.pt8.util.Content;

/**
 * Entry point for caching responses and state blobs by id. Entries sit under the request's
 * site and language, in the store of a namespace, split by storage scope (0 application, 1 user,
 * 2 role). For each id it keeps a ScopeInfo telling which scope the id was stored in and which
 * users personalized it.
 */
public abstract class CacheManager implements CacheConstants
{
	public static final CacheId DEFAULT_NS = new StringCacheId("CACHESTORE.CONTENT.PAGE");
	public static final CacheId STATEBLOB_NS = new StringCacheId("CACHESTORE.CONTENT.STATEBLOB");

	public static final int SCOPE_APPLICATION = 0;
	public static final int SCOPE_USER = 1;
	public static final int SCOPE_ROLE = 2;

	static final Hashtable scopeInfos = new Hashtable();

	public static CacheId getStateBlobCacheKey()
	{
		return STATEBLOB_NS;
	}

	public static void store(String id, int scope, Cache cache, CacheInfo info)
	{
		store(id, scope, cache, info, DEFAULT_NS);
	}

	/**
	 * Stores cache under id in the given scope of the namespace ns; nothing is stored without id,
	 * cache or info, or for a scope the info cannot name (a role scope with no roles key).
	 */
	public static void store(String id, int scope, Cache cache, CacheInfo info, CacheId ns)
	{
		if (id == null || cache == null || info == null)
			return;
		StorageScope s = toStorageScope(scope, info);
		if (s == null)
			return;

		synchronized (scopeInfos)
		{
			ScopeInfo si = (ScopeInfo) scopeInfos.get(id);
			if (si == null)
				scopeInfos.put(id, new ScopeInfo(scope));
			else
				si.setScope(scope, info);
		}

		PersistentHashMap store = getNameSpaceStore(info, ns, true);
		store.getCacheStore(s.getCanonicalKey(), true).putCache(new StringCacheId(id), cache);
		CacheLogger.logStore(CacheManager.class, new StringCacheId(id), s.getCanonicalKey().toString());
		CacheLogger.logCachePut(ns.getId());
	}

	public static Cache get(String id, int scope, CacheInfo info)
	{
		return get(id, scope, info, DEFAULT_NS);
	}

	/**
	 * @return the entry stored under id in the scope, or null; a stale entry is dropped
	 */
	public static Cache get(String id, int scope, CacheInfo info, CacheId ns)
	{
		if (id == null || info == null)
			return null;
		StorageScope s = toStorageScope(scope, info);
		if (s == null)
			return null;
		PersistentHashMap store = getNameSpaceStore(info, ns, false);
		PersistentHashMap scopeStore = (store == null) ? null : store.getCacheStore(s.getCanonicalKey(), false);
		Cache cache = null;
		StringCacheId key = new StringCacheId(id);
		if (scopeStore != null)
		{
			cache = scopeStore.getCache(key);
			if (cache != null && cache.isStale())
			{
				scopeStore.removeCache(key);
				cache = null;
			}
		}
		if (cache == null)
			CacheLogger.logCacheMiss(ns.getId());
		else
			CacheLogger.logCacheHit(ns.getId());
		return cache;
	}

	/**
	 * @return the scope to look id up in for the request's user: 1 for a user who personalized
	 * it, else the scope it was stored in; -1 when id is unknown
	 */
	public static int getCacheScopeForId(String id, CacheInfo info)
	{
		if (id == null)
			return -1;
		ScopeInfo si = (ScopeInfo) scopeInfos.get(id);
		if (si == null)
			return -1;
		if (info == null)
			return si.getScope();
		return si.getScope(info);
	}

	/**
	 * Marks id as personalized by the request's user, at time timePers (may be null).
	 */
	public static void personalize(String id, CacheInfo info, CacheId ns, String timePers)
	{
		if (id == null || info == null)
			return;
		synchronized (scopeInfos)
		{
			ScopeInfo si = (ScopeInfo) scopeInfos.get(id);
			if (si == null)
			{
				si = new ScopeInfo(-1);
				scopeInfos.put(id, si);
			}
			si.personalize(info.getOprId(), timePers);
		}
	}

	/**
	 * The scope numbered nScope for the request: 0 application, 1 the user, 2 the user's roles.
	 * Null for other numbers and when the info lacks the user or roles key.
	 */
	static StorageScope toStorageScope(int nScope, CacheInfo info)
	{
		switch (nScope)
		{
		case SCOPE_APPLICATION:
			return new ApplicationStorageScope();
		case SCOPE_USER:
			String oprId = info.getOprId();
			return (oprId == null) ? null : new UserStorageScope(oprId);
		case SCOPE_ROLE:
			Integer rolesKey = info.getUserRolesKey();
			return (rolesKey == null) ? null : new RoleStorageScope(rolesKey);
		default:
			return null;
		}
	}

	private static PersistentHashMap getNameSpaceStore(CacheInfo info, CacheId ns, boolean create)
	{
		CachePath p = PathCacheManager.langPath(info.getPSHome(), info.getLanguageCode());
		p.addToPath(ns == null ? DEFAULT_NS : ns);
		return RootCacheManager.getCacheStoreForPath(p, create);
	}

	public static String getCacheKey(PSHttpServletRequest request)
	{
		return getCacheKey(request, null, request.getRequestURI());
	}

	public static String getCacheKey(PSHttpServletRequest request, String[] excludeParams)
	{
		return getCacheKey(request, excludeParams, request.getRequestURI());
	}

	/**
	 * The URI and the request's parameters, sorted by name and joined by ";", e.g.
	 * "/psc/ps/EMPL/x;a=1;b=2". Parameters named in excludeParams are left out.
	 */
	public static String getCacheKey(PSHttpServletRequest request, String[] excludeParams, String uri)
	{
		ArrayList names = new ArrayList();
		Enumeration e = request.getParameterNames();
		while (e != null && e.hasMoreElements())
		{
			String name = (String) e.nextElement();
			if (excludeParams != null && Arrays.asList(excludeParams).contains(name))
				continue;
			names.add(name);
		}
		String[] sorted = (String[]) names.toArray(new String[names.size()]);
		Arrays.sort(sorted);

		ArrayList parts = new ArrayList();
		parts.add(CacheUtil.convertToEmptyIfNull(uri));
		for (int i = 0; i < sorted.length; i++)
		{
			String[] values = request.getParameterValues(sorted[i]);
			if (values == null)
				continue;
			for (int j = 0; j < values.length; j++)
				parts.add(new StringBuffer(sorted[i]).append("=").append(values[j]).toString());
		}
		return CacheUtil.concatIntoKey((String[]) parts.toArray(new String[parts.size()]));
	}

	/**
	 * @return an entry holding content as the PSCache-Control value hdr asks, or null when hdr
	 * asks nothing
	 */
	public static Cache getCacheFromHeader(Content content, String hdr)
	{
		CacheSettings settings = getCacheSettingsFromHeader(hdr);
		if (settings == null)
			return null;
		return getCacheFromSettings(content, settings);
	}

	/**
	 * Reads a PSCache-Control value: comma-separated words where the first one naming "public"
	 * (scope 0) or "private" (scope 1) sets the scope, role scope (2) otherwise, and
	 * "max-age=<seconds>" the time to live. Without max-age the entry never goes stale.
	 * @return null for a null or blank value
	 */
	public static CacheSettings getCacheSettingsFromHeader(String hdr)
	{
		if (hdr == null || hdr.trim().length() == 0)
			return null;

		int scope = -1;
		long interval = CacheSettings.NEVER_STALE;
		StringTokenizer st = new StringTokenizer(hdr, ",");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken().trim().toLowerCase();
			if (token.startsWith("max-age"))
			{
				int eq = token.indexOf('=');
				if (eq == -1)
					continue;
				try
				{
					interval = Long.parseLong(token.substring(eq + 1).trim()) * 1000L;
				}
				catch (NumberFormatException e)
				{
					CacheLogger.logWarning(CacheManager.class, null, "Bad max-age in PSCache-Control: " + hdr, "[GETSETTINGS]");
				}
			}
			else if (scope == -1 && token.indexOf("public") != -1)
				scope = SCOPE_APPLICATION;
			else if (scope == -1 && token.indexOf("private") != -1)
				scope = SCOPE_USER;
		}
		if (scope == -1)
			scope = SCOPE_ROLE;
		return new CacheSettings(scope, interval);
	}

	/**
	 * @return an entry holding obj that goes stale after the settings' interval
	 */
	public static Cache getCacheFromSettings(Object obj, CacheSettings settings)
	{
		if (settings == null)
			return new Cache(obj);
		return new Cache(obj, settings.m_nInterval);
	}
}
