package psft.pt8.cache.handler;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.WebRootFixture;
import psft.pt8.cache.id.CacheKeyConstraint;
import psft.pt8.cache.id.HierCacheKey;
import psft.pt8.util.Content;

public class MenuCacheHandlerTest
{
	@BeforeClass
	public static void webRoot() throws Exception
	{
		WebRootFixture.init();
	}

	private static HierCacheKey key(String url)
	{
		return HierCacheKey.getHierCacheKey("PORTAL_ROOT_OBJECT.PT_TOOLS.PT_SECURITY", ".", MenuCacheHandler.ROOT,
				new CacheKeyConstraint[] { new CacheKeyConstraint("url", url) });
	}

	@Test
	public void storesCacheableMenuAndServesItBack()
	{
		MenuCacheHandler h = new MenuCacheHandler();
		CacheInfo joe = WebRootFixture.info("menusite", "JOE", WebRootFixture.roles(new String[] { "MENU_R1" }));
		CacheInfo ann = WebRootFixture.info("menusite", "ANN", WebRootFixture.roles(new String[] { "MENU_R2" }));
		Content menu = new Content("<menu/>".getBytes(), null, null);

		assertNotNull(h.handleResponseForCache(key("/psp/a"), menu, "public, max-age=600", null, "true", joe, "/menusite/"));
		Cache hit = h.handleRequestForCache(key("/psp/a"), ann, "/menusite/");
		assertNotNull("public menu is served to every user", hit);
		assertNotNull(hit.getObject());
		assertNull("other url constraint misses", h.handleRequestForCache(key("/psp/b"), joe, "/menusite/"));
		assertNull("other menu type misses", h.handleRequestForCache(key("/psp/a"), joe, "/other/"));
	}

	@Test
	public void personalizedOrUncacheableMenus()
	{
		MenuCacheHandler h = new MenuCacheHandler();
		CacheInfo joe = WebRootFixture.info("menusite2", "JOE", WebRootFixture.roles(new String[] { "MENU_R1" }));
		CacheInfo ann = WebRootFixture.info("menusite2", "ANN", WebRootFixture.roles(new String[] { "MENU_R1" }));
		Content menu = new Content("<menu/>".getBytes(), null, null);

		assertNull("no PortalCacheContent: not cached", h.handleResponseForCache(key("/psp/n"), menu, "public", null, null, joe, "m"));
		assertNull(h.handleRequestForCache(key("/psp/n"), joe, "m"));

		h.handleResponseForCache(key("/psp/r"), menu, "role", null, "true", joe, "m");
		assertNotNull("role menu is shared by users of the same roles", h.handleRequestForCache(key("/psp/r"), ann, "m"));

		h.handleResponseForCache(key("/psp/p"), menu, "role", "true", "true", joe, "m");
		assertNotNull(h.handleRequestForCache(key("/psp/p"), joe, "m"));
		assertNull("personalized menu is for its user only", h.handleRequestForCache(key("/psp/p"), ann, "m"));

		h.handleResponseForCache(key("/psp/e"), menu, "private%2c%20public", null, "true", joe, "m");
		assertNull("an escaped private header keeps the menu from other users", h.handleRequestForCache(key("/psp/e"), ann, "m"));
	}
}
