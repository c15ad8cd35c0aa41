/*
 * Caches portal menu content on the web server, for each folder, when the cacheMenuOnWebServer
 * setting is "true". Both the request path and the response path build a HierCacheKey from the
 * FolderPath parameter, split on "." under PORTAL_ROOT_OBJECT and constrained by a URL key built
 * from the request minus the excluded parameters. Both then build a MenuContentCacheManager from
 * the PS home, language, portal name and URI, a browser id taken from the session properties, and
 * a menu type made of the path info plus the user's option integer. The response path reads the
 * PSCache headers, marks the cache persistent, and stores it in the scope given by the header,
 * personalized to the user when asked.
 */
package psft.pt8.cache.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import psft.pt8.adapter.IPSResponseAdapter;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheConstants;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.CacheManager;
import psft.pt8.cache.CacheUtil;
import psft.pt8.cache.StorageScope;
import psft.pt8.cache.id.BrowserCacheId;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.CacheKeyConstraint;
import psft.pt8.cache.id.HierCacheKey;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.manager.MenuContentCacheManager;
import psft.pt8.util.Content;
import psft.pt8.util.Escaper;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.Path;

public class MenuCacheHandler implements IPSResponseCacheHandler, RequestCacheHandler, CacheConstants
{

	public static final String ROOT = "PORTAL_ROOT_OBJECT";
	public static final Path rootPath = new Path().addToPath(ROOT);

	public static final String FOLDERPATH = "FolderPath";
	public static final String ISFOLDER = "IsFolder";
	public static final String CREF = "CREF";

	public static final String CACHEMENU = "cacheMenuOnWebServer";
	
	/**
	 * Set only when a response carries PSCache-ExcludeParams, and otherwise left as it was, null
	 * at first. Because it lives on the instance, later getHierCacheKey calls, request lookups
	 * included, use whatever the last such response set.
	 */
	String[] excludeParams;
	Escaper escaper = new Escaper(Escaper.COOKIE);

	/**
	 * Always returns null; the overloads below do the work.
	 */
	public Cache handleResponseForCache(CacheId id, HashMap headers, Object content, CacheInfo info)
	{
		// not implemented; use handleResponseForCache(PSHttpServletRequest, Content, IPSResponseAdapter, CacheInfo)
		return null;
	}

	/**
	 * Nothing is cached unless both the PSCache-Control and PortalCacheContent values are present.
	 * The control value is cookie-unescaped before the cache and the scope are read from it.
	 */
	public Cache handleResponseForCache(HierCacheKey key, Content content, String pscache, String psCachePersonalized, String cacheContent, CacheInfo info, String menuType)
	{
		// do we handle this

		if ((pscache == null) || (cacheContent == null))
		{
			return null;
		}

		CacheUtil.ifNullThrowException(info, "CacheInfo");

		// the browser information comes from the session props
		Properties props = info.getSessionProps();
		CacheUtil.ifNullThrowException(props, "Session props retrieved from passed-in info object");
		BrowserCacheId bId = new BrowserCacheId(props.getProperty("browserType"), props.getProperty("browserVersion"), props.getProperty("browserPlatform"));

		Integer optsKey = info.getUserPersOptionsKey();
		
		// The menu type carries the user's option integer, or "" when there is none, so users with
		// different option sets get separate menu entries; for example, "/x" with integer 4 gives
		// MenuType("/x", "4").
		MenuContentCacheManager.MenuType type = new MenuContentCacheManager.MenuType(menuType, optsKey == null ? "" : optsKey.toString()); 
		
		MenuContentCacheManager mgr = new MenuContentCacheManager(info.getPSHome(), info.getLanguageCode(), info.getPortalName(), info.getPortalURI(), bId,type);
		Cache cache = CacheManager.getCacheFromHeader(content, escaper.unescape(pscache));

		if (cache == null)
			return null;

		cache.setPersistence(true);

		StorageScope scope = CacheUtil.getCacheScopeFromHeader(escaper.unescape(pscache), info);

		if (scope == null)
			return null;
		
		// Only the exact string "true" personalizes the scope to the current user.
		if("true".equals(psCachePersonalized))
		{
			scope.personalize(new OprScopeId(info.getOprId()));
		}
		
		return mgr.store(key, cache, scope, info);
	}

	protected Cache handleResponseForCache(HierCacheKey key, Content content, IPSResponseAdapter response, CacheInfo info, String menuType)
	{
		String pscache = response.getHeader("PSCache-Control");
		String psCachePersonalized = response.getHeader("PSCache-Personalized");

		// header carrying the cache contents
		String strCacheContent = response.getHeader("PortalCacheContent");

		return handleResponseForCache(key, content, pscache, psCachePersonalized, strCacheContent, info, menuType);
	}

	/**
	 * Uses the request's path info as the menu type, or a fixed placeholder when it is null, so
	 * the menu type is never null.
	 */
	public static String getMenuType(PSHttpServletRequest request)
	{
		String menuType = request.getPathInfo();
		if (menuType == null)
		{
			menuType = "COULDNOT_DETERMINE_MENU_DISPOSITION";
		}
		return menuType;
	}

	public HierCacheKey getHierCacheKey(PSHttpServletRequest request)
	{
		
		// access the passthru param named folder path
		String folderPath = request.getParameter(FOLDERPATH);
		// The URL key leaves out excludeParams, so requests that differ only in those parameters
		// share one entry.
		String cacheKey = CacheManager.getCacheKey(request, excludeParams, request.getRequestURI());

		// create HierCacheKey from the folder path, constrained by the above cacheKey
		HierCacheKey key = HierCacheKey.getHierCacheKey(folderPath, ".", ROOT, new CacheKeyConstraint[] { new CacheKeyConstraint("url", cacheKey) });
		return key;
	}

	public Cache handleResponseForCache(PSHttpServletRequest request, Content content, IPSResponseAdapter response, CacheInfo info)
	{
		
		String toCache = PSHttpUtil.getConfigValue(info.getPSHome(), CACHEMENU);
		if(!"true".equals(toCache))
			return null;
		
		String strExcludeParams = response.getHeader("PSCache-ExcludeParams");
		
		ArrayList al = new ArrayList();
		// The header is a comma-separated list of parameter names; without it the earlier list is
		// kept.
		if(strExcludeParams != null)
		{
			PSHttpUtil.parseAndLoadCommaSepString(strExcludeParams, al);
			this.excludeParams = (String[])al.toArray(new String[0]);
		}
		
		new StringBuffer(CacheManager.getCacheKey(request, this.excludeParams)).toString();
		
		HierCacheKey key = getHierCacheKey(request);
		
		if(key == null) return null;

		return handleResponseForCache(key, content, response, info, getMenuType(request));
	}

	public Cache handleRequestForCache(PSHttpServletRequest request, CacheInfo info)
	{
		
		// The same setting check as the response path, so reads and writes are switched on and off
		// together.
		String toCache = PSHttpUtil.getConfigValue(info.getPSHome(), CACHEMENU);
		if(!"true".equals(toCache))
			return null;
		
		HierCacheKey key = getHierCacheKey(request);
		
		// a request without a FolderPath asks for no menu
		if(key == null) return null;

		return handleRequestForCache(key, info, getMenuType(request));
		
	}

	public Cache handleRequestForCache(HierCacheKey key, CacheInfo info, String menuType)
	{

		CacheUtil.ifNullThrowException(key, "key");
		CacheUtil.ifNullThrowException(menuType, "menuType");

		// the browser information comes from the session props
		Properties props = info.getSessionProps();
		CacheUtil.ifNullThrowException(props, "Session props retrieved from passed-in info object");
		// Missing browser properties are passed to BrowserCacheId as null.
		BrowserCacheId bId = new BrowserCacheId(props.getProperty("browserType"), props.getProperty("browserVersion"), props.getProperty("browserPlatform"));

		Integer optsKey = info.getUserPersOptionsKey();
		
		MenuContentCacheManager.MenuType type = new MenuContentCacheManager.MenuType(menuType, optsKey == null ? "" : optsKey.toString()); 
		
		MenuContentCacheManager mgr = new MenuContentCacheManager(info.getPSHome(), info.getLanguageCode(), info.getPortalName(), info.getPortalURI(), bId,type);

		// The lookup uses the same key, browser id and menu type that the response path stores
		// under, so a stored menu is found only by a matching user, browser and folder.
		return mgr.get(key, info);
	}
}
