package psft.pt8.cache;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import psft.pt8.cache.handler.MenuCacheHandler;
import psft.pt8.auth.PSCacheHashTable;
import psft.pt8.cache.id.AppServerCacheId;
import psft.pt8.cache.id.CacheKeyConstraint;
import psft.pt8.cache.id.HierCacheKey;
import psft.pt8.cache.id.OprScopeId;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.cache.manager.RootCacheManager;
import psft.pt8.cache.manager._ContentRefCacheManager;
import psft.pt8.cache.manager._FolderRefCacheManager;
import psft.pt8.cache.manager._LangCacheManager;
import psft.pt8.cache.manager._NodeCacheManager;
import psft.pt8.cache.manager._PortalRegistryCacheManager;
import psft.pt8.cache.manager._PortalURICacheManager;
import psft.pt8.cache.manager._UserInfoCacheManager;
import psft.pt8.util.Content;

public class CacheUtilTest
{
	@BeforeClass
	public static void webRoot() throws Exception
	{
		WebRootFixture.init();
	}

	private static HierCacheKey key(String folderPath)
	{
		return HierCacheKey.getHierCacheKey(folderPath, ".", MenuCacheHandler.ROOT,
				new CacheKeyConstraint[] { new CacheKeyConstraint("url", "/psp/x") });
	}

	private static Cache menu(MenuCacheHandler h, String header, String folderPath, CacheInfo info)
	{
		return h.handleResponseForCache(key(folderPath), new Content("<m/>".getBytes(), null, null), header, null, "true", info, "m");
	}

	@Test
	public void invalidationsEmptyWhatTheyName()
	{
		MenuCacheHandler h = new MenuCacheHandler();
		Hashtable roles = WebRootFixture.roles(new String[] { "INV_R1" });
		CacheInfo joe = WebRootFixture.info("invsite", "JOE", roles);
		menu(h, "public", "PORTAL_ROOT_OBJECT.F1", joe);
		menu(h, "role", "PORTAL_ROOT_OBJECT.F2", joe);
		menu(h, "private", "PORTAL_ROOT_OBJECT.F3", joe);
		new _UserInfoCacheManager().store(new OprScopeId("JOE"), new UserInfo("JOE", roles, null));

		CacheUtil.invalidateMenuForUser(null, new OprScopeId("JOE"));
		assertNull("user menu gone", h.handleRequestForCache(key("PORTAL_ROOT_OBJECT.F3"), joe, "m"));
		assertNull("role menu gone", h.handleRequestForCache(key("PORTAL_ROOT_OBJECT.F2"), joe, "m"));
		assertNotNull("public menu stays", h.handleRequestForCache(key("PORTAL_ROOT_OBJECT.F1"), joe, "m"));
		assertNull(new _UserInfoCacheManager().get(new OprScopeId("JOE")));

		menu(h, "role", "PORTAL_ROOT_OBJECT.F2", joe);
		CacheUtil.invalidateMenuForRole(null, new StringCacheId("INV_R1"));
		assertNull(h.handleRequestForCache(key("PORTAL_ROOT_OBJECT.F2"), joe, "m"));

		CacheUtil.invalidateAllMenu();
		assertNull(h.handleRequestForCache(key("PORTAL_ROOT_OBJECT.F1"), joe, "m"));
		assertEquals(0, RootCacheManager.getPathsForNameSpace(new StringCacheId("CACHESTORE.CONTENT.MENU")).length);
	}

	@Test
	public void siteInvalidationDropsItsStores()
	{
		CacheInfo joe = WebRootFixture.info("site3", "JOE", null);
		CacheManager.store("page1", 0, new Cache("body"), joe);
		assertNotNull(CacheManager.get("page1", 0, joe));
		CacheUtil.invalidateWebSiteCache("site3");
		assertNull(CacheManager.get("page1", 0, joe));
	}

	@Test
	public void appServerInvalidationsReachItsSites()
	{
		PSCacheHashTable.appServerToSiteNameMap.putSiteNameForAppServer("127.0.0.1:9100", "regsite");
		AppServerCacheId as = new AppServerCacheId("127.0.0.1:9100");
		String uri = "http://127.0.0.1/psp/regsite/";
		new _PortalURICacheManager("regsite", "ENG", "PORTAL").getCacheStore().getCacheStore(new StringCacheId(uri), true);
		PersistentHashMap registry = new _PortalRegistryCacheManager("regsite", "ENG", "PORTAL", uri).getCacheStore();
		PersistentHashMap crefs = new _ContentRefCacheManager("regsite", "ENG", "PORTAL", uri).getCacheStore();
		PersistentHashMap nodes = new _NodeCacheManager("regsite", "ENG").getCacheStore();
		registry.put("REG", "r");
		crefs.put(new StringCacheId("CREF1"), "c1");
		crefs.put(new StringCacheId("CREF2"), "c2");
		nodes.put("NODE", "n");

		CacheUtil.invalidatePortalRegistryCache("PORTAL", as);
		assertTrue(registry.isEmpty());
		CacheUtil.invalidateCrefCache("PORTAL", as, "c", "CREF1");
		assertNull(crefs.get(new StringCacheId("CREF1")));
		assertEquals("c2", crefs.get(new StringCacheId("CREF2")));
		CacheUtil.invalidateNodeCache(as, "NODE");
		assertTrue(nodes.isEmpty());

		MenuCacheHandler h = new MenuCacheHandler();
		CacheInfo joe = WebRootFixture.info("regsite", "JOE", null);
		menu(h, "public", "PORTAL_ROOT_OBJECT.F1.E1", joe);
		menu(h, "public", "PORTAL_ROOT_OBJECT.F2.E2", joe);
		_FolderRefCacheManager folders = new _FolderRefCacheManager("regsite", "ENG", "PORTAL", uri);
		PersistentHashMap folderStore = folders.getCacheStore().getCacheStore(folders.scope.getCanonicalKey(), true);
		folderStore.put(new StringCacheId("F1"), "f1");
		CacheUtil.invalidateCrefCache("PORTAL", as, "f", "F1");
		assertNull(folderStore.get(new StringCacheId("F1")));
		assertNull("folder removed with what is under it", h.handleRequestForCache(key("PORTAL_ROOT_OBJECT.F1.E1"), joe, "m"));
		assertNotNull(h.handleRequestForCache(key("PORTAL_ROOT_OBJECT.F2.E2"), joe, "m"));

		CacheUtil.invalidateAllCacheForAppServer(as);
		assertTrue(new _LangCacheManager("regsite").getCacheStore().isEmpty());
	}
}
