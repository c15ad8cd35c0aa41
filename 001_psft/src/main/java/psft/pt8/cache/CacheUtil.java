package psft.pt8.cache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import psft.pt8.auth.PSCacheHashTable;
import psft.pt8.cache.id.AppServerCacheId;
import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.LangCodeCacheId;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.cache.manager.RootCacheManager;
import psft.pt8.cache.manager.SiteCacheManager;
import psft.pt8.cache.manager._ContentRefCacheManager;
import psft.pt8.cache.manager._FolderRefCacheManager;
import psft.pt8.cache.manager._LangCacheManager;
import psft.pt8.cache.manager._NodeCacheManager;
import psft.pt8.cache.manager._PortalRegistryCacheManager;
import psft.pt8.cache.manager._PortalURICacheManager;
import psft.pt8.cache.manager._UserInfoCacheManager;
import psft.pt8.util.PIAContext;

/** CacheUtil Encapsulates Utility Functions.
*/
public abstract class CacheUtil implements CacheConstants
{
	//config properties
	public static Properties props;
	private static volatile boolean configLoaded = false;

	//configuration property literals
	public static final String CONFIGCACHEDEBUG = "cacheDebug";

	public static final String CACHEKEYDELIM = ";";

	public static String CONFIGFILE = null;

	/**
	 * Only the first call with a non-null context sets the config path. Later calls return at
	 * once, even with a different context, so the file is located once per class loader.
	 */
	public static void loadCacheContext(PIAContext pCtxt)
    {
		if ((pCtxt == null) || (CONFIGFILE != null))
			return;

	    // The file is read from the web application root. For example, a root of "/app" gives
	    // "/app" + separator + "cacheConfig.properties".
	    CONFIGFILE = new StringBuffer(pCtxt.getServletContext().getRealPath("/")).append(
			File.separator).append("cacheConfig.properties").toString();

		loadCacheConfig();
    }
	
	//load cache configuration values
	private static synchronized final void loadCacheConfig()
	{
		if (CONFIGFILE == null)
			return;

		// The flag is set even when loading fails, so a missing or unreadable file is never retried. In
		// that case props stays an empty Properties and every lookup falls back to its default.
		if (!configLoaded)
		{
			//load cache configuration properties
			props = new Properties();

			try
			{
				File f = new File(CONFIGFILE);
				if (f.exists())
				{
					BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
					try
					{
						props.load(in);
					}
					finally
					{
						in.close();
					}
				}
			}
			catch (Exception e)
			{
				// A failed load is logged and not rethrown, so callers carry on with whatever
				// properties were read.
				CacheLogger.logException((cacheUtilClass==null)?(cacheUtilClass=classForName("psft.pt8.cache.CacheUtil")):cacheUtilClass, null, "Unable to load properties file",
					"[STATIC_INITIALIZER]", e);
			}

			configLoaded = true;
		 }
	}

	//purge all cache
	public static void purgeAll()
	{	
	
		final RootCacheManager rootCacheMgr = new RootCacheManager();
		(rootCacheMgr).purgeAll();
	}

	/** @return The configuration value for cache debugging. */
	public static boolean getCacheDebug()
	{
		// Without a config path, props stays null and this returns false.
		if(!configLoaded)
			loadCacheConfig();

		//load cache debug value
		boolean debug = false;
		if (props != null)
		{
			String _debug = props.getProperty(CONFIGCACHEDEBUG); 
			if (_debug != null)
            {
                try
                {
			        // Only "true", in any case, gives true. Any other text, such as "yes" or "1",
			        // gives false.
			        debug = Boolean.valueOf(_debug).booleanValue();
                }
                catch (Exception e)
				{
					CacheLogger.logException((cacheUtilClass==null)?(cacheUtilClass=classForName("psft.pt8.cache.CacheUtil")):cacheUtilClass, null,
                        "The specified value for cacheDebug is not a booean.",
						"[GETCACHEDEBUG]", e);
				}
            }
		}
		
		return debug;
	}

	/**
	 * Joins the parts with ";" and skips null entries. {"a",null,"b"} gives "a;b", {"a","b",null}
	 * gives "a;b;", an empty array gives "", and a null array gives null.
	 */
	public static String concatIntoKey(String[] arrStr)
	{
		if (arrStr == null)
			return null;

		StringBuffer buf = new StringBuffer();
		for (int i=0;i<arrStr.length;i++)
		{
			if (arrStr[i] != null)
			{
				buf.append(arrStr[i]);
				if (i != arrStr.length-1)
					buf.append(CACHEKEYDELIM);
			}
		}
		
		return buf.toString();
	}

	
	
	/** Invalidate Cache for ALL portal registries/ user info and menu for an appserver  in the specified site. 
		@param siteName site name
	**/
	public static void invalidateWebSiteCache(String siteName)
	{
		SiteCacheManager s = new SiteCacheManager(siteName);
		s.invalidateSite();
	}

	/** Invalidate Cache for ALL portal registries/ user info and menu for the specified appserver.
		@param id Application Server id
	**/
	public static void invalidateAllCacheForAppServer(AppServerCacheId id)
	{
		ifNullThrowException(id, "Application Server id i.e. <appserver name>:<JSL port>");

		//get sites for the appserver id
		ArrayList siteIds = PSCacheHashTable.appServerToSiteNameMap.getSiteListForAppServer(id);
		if (siteIds == null)
			return;

		int count = siteIds.size();
		for (int i=0;i<count;i++)
		{
			// The site list holds CacheIds whose id string is used as the site name.
			String psHome = ((CacheId)siteIds.get(i)).getId();
			if (psHome != null)
				invalidateWebSiteCache(psHome);
		}
	}
	

	public static String convertToEmptyIfNull(String str)
	{
		if (str == null)
		{
			return "";
		}

		return str;
	}

	/**
	 * A null or empty name is reported as "<INPUT>" in the exception message.
	 */
	private static String getInputName(String inputName)
	{		
		String name = "<INPUT>";

		if (!(inputName == null || "".equals(inputName)))
		{
			name = inputName;
		}
		
		return name;
	}
		
	public static void ifNullThrowException(Object input, String inputName) throws IllegalArgumentException
	{
		inputName = getInputName(inputName);

		if (input == null)
		{
			throw new IllegalArgumentException(new StringBuffer().append("The passed in argument: ").append(inputName).append(" is null.").toString());
		}
	}
	
	public static void ifNullOrEmptyThrowException(String input, String inputName) throws IllegalArgumentException
	{
		inputName = getInputName(inputName);

		ifNullThrowException(input, inputName);

		if ("".equals(input))
		{
			throw new IllegalArgumentException(new StringBuffer().append("The passed in argument: ").append(inputName).append(" is empty.").toString());
		}		
	}

	//get cached language codes
	private static LangCodeCacheId[] getCachedLanguageCodes(String psHome)
	{
		_LangCacheManager mgr = new _LangCacheManager(psHome);
		PersistentHashMap store = mgr.getCacheStore();

		//get language codes that are cached (from language cache)
		ArrayList langCodes = new ArrayList();

		// Keys are read under the store's lock so the set cannot change while it is being walked.
		synchronized(store)
		{
			Set keys = store.keySet();				
			if (keys == null)
				return null;
			
			Iterator it = keys.iterator();		
			while (it.hasNext())
			{
				Object item = it.next();
				// Other key types share this store and are skipped.
				if (!(item instanceof LangCodeCacheId))
					continue;

				LangCodeCacheId key = (LangCodeCacheId)item;
				langCodes.add(key);
			}
		}

		// Returns an empty array when no language is cached. It returns null only if the store has
		// no key set.
		return (LangCodeCacheId[])langCodes.toArray(new LangCodeCacheId[0]);
	}



	/** Invalidate Cache for Portal registry in the specified site (for an appserver).
		@param portalName portal name
		@param id Application Server id
	**/
	public static void invalidatePortalRegistryCache(String portalName, AppServerCacheId id)
	{
		ifNullOrEmptyThrowException(portalName, "Portal Name");
		ifNullThrowException(id, "Application Server id i.e. <appserver name>:<JSL port>");

		//get sites for the appserver id
		ArrayList siteIds = PSCacheHashTable.appServerToSiteNameMap.getSiteListForAppServer(id);
		if (siteIds == null)
			return;

		int count = siteIds.size();
		for (int i=0;i<count;i++)
		{
			String psHome = ((CacheId)siteIds.get(i)).getId();

			//get cached language codes
			LangCodeCacheId[] lCodes = getCachedLanguageCodes(psHome);
			// A null result returns from the whole method, so the remaining sites and the menu
			// purge below are skipped.
			if (lCodes == null)
				return;

			for (int j=0;j<lCodes.length;j++)
			{
				String lang = lCodes[j].getId();
				//get keys (portal uri and hostname, port combos)
				_PortalURICacheManager uriManager = new _PortalURICacheManager(psHome, lang, portalName);
				PersistentHashMap store = uriManager.getCacheStore();

				//walk the cached portal uri keys
				synchronized(store)
				{
					Set keys = store.keySet();
					Iterator it = keys.iterator();
					
					while (it.hasNext())
					{
						Object item = it.next();

						//invalidate registry
						if (!(item instanceof CacheId))
							continue;

						CacheId key = (CacheId)item;
						_PortalRegistryCacheManager registryManager = new _PortalRegistryCacheManager(psHome, lang, portalName, key.getId());

						//invalidate cache
						registryManager.invalidate();
					}
				}
			}
		}

		invalidateAllMenu();
	}


	/** Invalidate Cache for Page/Folder cref in the sites of the specified appserver.
		@param portalName portal name
		@param asId Application Server id
		@param crefType content reference type
		@param crefName content reference creation name
	**/
	public static void invalidateCrefCache(String portalName, AppServerCacheId asId, String crefType, String crefName)
	{
		ifNullOrEmptyThrowException(portalName, "Portal Name");
		ifNullThrowException(asId, "Application Server id i.e. <appserver name>:<JSL port>");
		ifNullOrEmptyThrowException(crefType, "Content Reference Type");
		ifNullOrEmptyThrowException(crefName, "Content Reference Name");

		// Content references and folders are dropped per site here; invalidateMenuForCref below drops
		// the menus of a folder.
		if("c".equalsIgnoreCase(crefType) || "f".equalsIgnoreCase(crefType)) //type content or folder
		{

			//get sites for the appserver id
			ArrayList siteIds = PSCacheHashTable.appServerToSiteNameMap.getSiteListForAppServer(asId);

			if (siteIds == null)
				return;

			int count = siteIds.size();
			for (int i=0;i<count;i++)
			{
				String psHome = ((CacheId)siteIds.get(i)).getId();

				//get cached language codes
				LangCodeCacheId[] lCodes = getCachedLanguageCodes(psHome);
				if (lCodes == null)
					return;

				for (int j=0;j<lCodes.length;j++)
				{
					String lang = lCodes[j].getId();
					//get keys (portal uri and hostname, port combos)
					_PortalURICacheManager uriManager = new _PortalURICacheManager(psHome, lang, portalName);
					PersistentHashMap store = uriManager.getCacheStore();

					//walk the cached portal uri keys
					synchronized(store)
					{
						Set keys = store.keySet();
						Iterator it = keys.iterator();
						
						while (it.hasNext())
						{
							Object item = it.next();

							//check if item is cacheid.. if not just continue.
							if (!(item instanceof CacheId))
								continue;

							CacheId key = (CacheId)item;

							// For type "c", the cref is dropped by object name from each cached
							// portal URI key.
							if (crefType.equalsIgnoreCase("c"))
							{
								_ContentRefCacheManager crefManager = new _ContentRefCacheManager(psHome, lang, portalName, key.getId());
								crefManager.invalidateCrefByObjectName(new StringCacheId(crefName));
							}
							else if (crefType.equalsIgnoreCase("f"))
							{
								_FolderRefCacheManager folderManager = new _FolderRefCacheManager(psHome, lang, portalName, key.getId());
								folderManager.invalidate(new StringCacheId(crefName), folderManager.scope);
							}
						}
					}
				}
			}
		}

		// This is called for every type, but it only acts on folders.
		invalidateMenuForCref(asId, portalName, crefName, crefType);
	}


	/** 	Invalidate ccb node info for an appserver. 
			@param asId Application Server id (i.e. <app server name>:<appserver JSL port>)
			@param nodeName node name
	*/
	public static void invalidateNodeCache(AppServerCacheId asId, String nodeName)
	{
		ifNullThrowException(asId, "Application Server id i.e. <appserver name>:<JSL port>");

		//get sites for the appserver id
		ArrayList siteIds = PSCacheHashTable.appServerToSiteNameMap.getSiteListForAppServer(asId);
		if (siteIds == null)
			return;

		try
		{
			int count = siteIds.size();

			for (int i=0;i<count;i++)
			{
				String psHome = ((CacheId)siteIds.get(i)).getId();

				//get cached language codes
				LangCodeCacheId[] lCodes = getCachedLanguageCodes(psHome);
				// As in the registry case, a null result ends the call before the menu purge.
				if (lCodes == null)
					return;

				for (int j=0;j<lCodes.length;j++)
				{
					String lang = lCodes[j].getId();

					//invalidate node with key (psHome, NODE and for language code)
					_NodeCacheManager manager = new _NodeCacheManager(psHome, lang);
					manager.invalidate();
				}
			}

			invalidateAllMenu();
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so callers cannot tell whether the node cache
			// was cleared.
			CacheLogger.logException((cacheUtilClass==null)?(cacheUtilClass=classForName("psft.pt8.cache.CacheUtil")):cacheUtilClass, null, 
				"Exception occurred during invalidateNodeCache.", "invalidateNodeCache", e);
		}
	}


	public static void invalidateAllMenu()
	{
		try
		{
			StringCacheId nsId = new StringCacheId("CACHESTORE.CONTENT.MENU");
			CachePath[] paths = RootCacheManager.getPathsForNameSpace(nsId);
			if ((paths == null) || (paths.length == 0))
				return;

			//clear the parent store of each menu path
			for (int i=0;i<paths.length;i++)
			{
				CachePath p = paths[i];
				// Works on a copy so that trimming it leaves the registered path unchanged.
				p = (CachePath)p.clone();
				synchronized(p)
				{
					// Dropping the last element gives the parent path. Its whole store is cleared,
					// so sibling entries under the same parent go too.
					p.removeElementAt(p.size()-1);					
					PersistentHashMap m = RootCacheManager.getCacheStoreForPath(p);
					if (m != null)
						m.clear();
				}
			}

			// The paths are unregistered only after every parent store has been cleared.
			RootCacheManager.removePathsForNameSpace(nsId);
		}
		catch (Exception e)
		{
			CacheLogger.logException((classClass==null)?(classClass=classForName("java.lang.Class")):classClass, null, "Exception occurred while deleting all cached menu.",
				"[DELETE]", e);
		}
	}

	/**
	 * Returns the position in p of the first site in list order that p contains, or -1 if there is
	 * none or either argument is null.
	 */
	private static int indexOfSiteName(CachePath p, ArrayList list)
	{
		if ((p == null) || (list == null))
			return -1;

		int count = list.size();
		int index = -1;

		for (int j=0;j<count;j++)
		{					
			index = p.indexOf((CacheId)list.get(j));
			if (index != -1)
				break;
		}

		return index;
	}
	
	/** Invalidate menu cache for a content ref. 
		@param asId Application Server Id
		@param portalName Portal Name
		@param crefName Content Reference Name
		@param crefType Content Reference Type
	*/
	public static void invalidateMenuForCref(AppServerCacheId asId, String portalName, String crefName, String crefType)
	{
		try
		{
			//only invalidate menu if the cref type is a folder
			if (!crefType.equalsIgnoreCase("f"))
				return;

			CachePath[] paths = RootCacheManager.getPathsForNameSpace(new StringCacheId("CACHESTORE.CONTENT.MENU"));
			if ((paths == null) || (paths.length == 0))
				return;

			//get sites for the appserver id
			ArrayList siteIds = PSCacheHashTable.appServerToSiteNameMap.getSiteListForAppServer(asId);
			if (siteIds == null)
				return;

			int count = siteIds.size();
			//invalidate those paths that match appserver
			ArrayList validPaths = new ArrayList(paths.length);

			//find paths that contain the site/portal name that the cref is registered with.
			CacheId metaDataNS = new StringCacheId("CACHESTORE.METADATA.PORTAL");
			StringCacheId cref = new StringCacheId(crefName);
			StringCacheId portal = new StringCacheId(portalName);

			for (int i=0;i<paths.length;i++)
			{
				CachePath p = paths[i];
				synchronized(p)
				{
					int index = indexOfSiteName(p, siteIds);
					//verify appserver
					if (index != -1)
					{
						//verify portal
						index = p.indexOf(metaDataNS);
						// The portal name is the element right after the portal metadata
						// namespace. The size check makes sure that element exists.
						if ((index != -1) && (index < p.size()-1))
						{
							index++;
							CacheId portalKey = (CacheId)p.get(index);
							if (portal.equals(portalKey))
								validPaths.add(p);
						}
					}
				}
			}

			int size = validPaths.size();
			for (int i=0;i<size;i++)
			{
				CachePath p = (CachePath)validPaths.get(i);
				PersistentHashMap m = RootCacheManager.getCacheStoreForPath(p);
				if (m != null)
				{
					synchronized(m)
					{
						Set keys = m.keySet();
						if (keys == null)
							continue;

						Iterator it = keys.iterator();		
						while (it.hasNext())
						{
							// A key that is not a CacheId throws here and ends in the full menu
							// purge below.
							CacheId key = (CacheId)it.next();
							//if not a scope key, just skip it.
							if (!(key.toString().startsWith("CACHESCOPE.")))
								continue;

							PersistentHashMap target = m.getCacheStore(key, false);
							if (target == null)
								continue;

							target.removeCache(cref);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			CacheLogger.logException((classClass==null)?(classClass=classForName("java.lang.Class")):classClass, new StringCacheId(crefName), "Exception occurred while deleting cref. Deleting all menu cache to be on the safe side.",
				"[DELETE]", e);

			// Any failure falls back to clearing every menu, so stale menu entries are not left
			// behind.
			invalidateAllMenu();
		}
	}

	/** Invalidate menu cache for role. 
		@param asId Application Server Id
		@param roleId Role Id to delete. 
	*/
	public static void invalidateMenuForRole(AppServerCacheId asId, CacheId roleId)
	{
		// A null role throws before the try block, so it never triggers the menu purge.
		ifNullThrowException(roleId, "RoleId");

		try
		{
			CachePath[] paths = RootCacheManager.getPathsForNameSpace(new StringCacheId("CACHESTORE.CONTENT.MENU"));
			if ((paths == null) || (paths.length == 0))
				return;

			//get list of composite keys with role id
			ArrayList compKeys = RoleKeyList.getCompKeysByRole(roleId.getId());
			if (compKeys == null)
			{
				// With no composite keys known for the role, nothing is removed and no purge is
				// done.
				CacheLogger.logDeletion((cacheUtilClass==null)?(cacheUtilClass=classForName("psft.pt8.cache.CacheUtil")):cacheUtilClass, roleId, 
				    new StringBuffer("invalidateMenuForRole.  No cache found for role=").append(roleId).append(".  Deletion not performed.").toString());
                return;
			}

			for (int j=0;j<paths.length;j++)
			{
				//get cache store at path. remove role items for each composite key.
				PersistentHashMap m = RootCacheManager.getCacheStoreForPath(paths[j]);
				if (m == null)
					continue;

				int size = compKeys.size();
				for (int i=0; i<size; i++)
				{
					// Each composite key is an Integer that identifies a role-scoped store. Null
					// entries are skipped.
					Integer compKey = (Integer)compKeys.get(i);
					if(compKey != null)
						RootCacheManager.removeCacheStoreForScope(m, new RoleStorageScope(compKey));
				}

			}
		}
		catch (Exception e)
		{
			CacheLogger.logException((cacheUtilClass==null)?(cacheUtilClass=classForName("psft.pt8.cache.CacheUtil")):cacheUtilClass, roleId, 
				"CacheUtil.invalidateMenuForRole. Deleting all cached menu to be on the safe side.",
				"[DELETE]", e);

			invalidateAllMenu();
		}
	}
	
	/** Invalidate menu cache for user. 
		@param asId Application Server Id
		@param oprId Operator Id
	*/
	public static void invalidateMenuForUser(AppServerCacheId asId, OprScopeId oprId)
	{
		ifNullThrowException(oprId, "OprId");

		try
		{
			//get UserInfo
			_UserInfoCacheManager mgr = new _UserInfoCacheManager();
			// User info is read first because the roles to remove come from it.
			UserInfo info = mgr.get(oprId);
			if (info == null)
			{
				CacheLogger.logDeletion((cacheUtilClass==null)?(cacheUtilClass=classForName("psft.pt8.cache.CacheUtil")):cacheUtilClass, oprId, 
				    new StringBuffer("CacheUtil.invalidateMenuForUser.  The UserInfo object is null for ").append(oprId.getId()).toString());
				// A user with no cached info leaves the menu cache untouched.
				return;
			}

			CachePath[] paths = RootCacheManager.getPathsForNameSpace(new StringCacheId("CACHESTORE.CONTENT.MENU"));
			if ((paths == null) || (paths.length == 0))
				return;

			//get roles
			Hashtable h = info.getUserRoles();
			if (h == null)
			{
				CacheLogger.logError((cacheUtilClass==null)?(cacheUtilClass=classForName("psft.pt8.cache.CacheUtil")):cacheUtilClass, oprId, 
				    new StringBuffer("CacheUtil.invalidateMenuForUser.  The UserInfo object is null for ").append(oprId.getId()).toString(), "[DELETE]");
				return;
			}

			for (int j=0;j<paths.length;j++)
			{
				//get cache store at path. remove user and role items.
				PersistentHashMap m = RootCacheManager.getCacheStoreForPath(paths[j]);
				if (m != null)
				{
					// Role-scoped items are removed before user-scoped items for the same path
					// store.
					RootCacheManager.removeCacheStoreForScope(m, new RoleStorageScope(h));
					//remove user items					
					RootCacheManager.removeCacheStoreForScope(m, new UserStorageScope(oprId));
				}
			}

			//invalidate user info
			mgr.invalidate(oprId);

		}
		catch (Exception e)
		{
			CacheLogger.logException((cacheUtilClass==null)?(cacheUtilClass=classForName("psft.pt8.cache.CacheUtil")):cacheUtilClass, oprId, 
				"CacheUtil.invalidateMenuForUser. Deleting all cached menu to be on the safe side.",
				"[DELETE]", e);

			invalidateAllMenu();
		}
	}

	
	/***
		Determines if this request asks for private or public access
		and returns an appropriate scope key for storing the results in cache
		@param psCacheControl the cache control header value
		@param info cache info of the request
	***/
	public static StorageScope getCacheScopeFromHeader(String psCacheControl, CacheInfo info)
	{
		// With no header, no scope is chosen and null is returned.
		if(psCacheControl == null)
			return null;
		
		StringTokenizer st = new StringTokenizer(psCacheControl, ",", false);
		while(st.hasMoreTokens()) 
		{
			String token = st.nextToken().trim();
			// Matches substrings in comma order, and the first token that contains either word
			// decides. "private, public" gives a user scope. A token that only contains the word,
			// such as "nonpublic", also matches.
			if (token.indexOf("public")!=-1)
				return new ApplicationStorageScope();
			else if (token.indexOf("private")!=-1) 
				return new UserStorageScope(info.getOprId());
		}

		// Without either word, the result is a role scope, which needs info. The private case
		// needs info as well.
		return new RoleStorageScope(info.getUserRolesKey());
	}

	static Class cacheUtilClass;
	static Class classClass;

	/**
	 * A missing class is rethrown as NoClassDefFoundError, an Error, so the catch blocks above
	 * that catch Exception will not catch it.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException classnotfoundexception)
		{
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}
}
