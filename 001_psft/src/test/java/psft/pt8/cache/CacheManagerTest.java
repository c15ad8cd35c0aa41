package psft.pt8.cache;

import static org.junit.Assert.*;

import org.junit.Test;

public class CacheManagerTest
{
	@Test
	public void storesByIdAndScope() throws Exception
	{
		CacheInfo joe = WebRootFixture.info("cmsite", "JOE", WebRootFixture.roles(new String[] { "CM_R" }));
		CacheInfo ann = WebRootFixture.info("cmsite", "ANN", null);
		assertEquals(-1, CacheManager.getCacheScopeForId("blob1", joe));

		CacheSettings s = CacheManager.getCacheSettingsFromHeader("private, max-age=60");
		assertEquals(1, s.getCacheScope());
		assertEquals(60000L, s.m_nInterval);
		CacheManager.store("blob1", s.getCacheScope(), CacheManager.getCacheFromSettings("state", s), joe,
				CacheManager.getStateBlobCacheKey());

		assertEquals(1, CacheManager.getCacheScopeForId("blob1", joe));
		assertEquals("state", CacheManager.get("blob1", 1, joe, CacheManager.getStateBlobCacheKey()).getObject());
		assertNull("user scope is per user", CacheManager.get("blob1", 1, ann, CacheManager.getStateBlobCacheKey()));
		assertNull("namespaces are apart", CacheManager.get("blob1", 1, joe));
	}

	@Test
	public void staleEntriesAndPersonalization() throws Exception
	{
		CacheInfo joe = WebRootFixture.info("cmsite", "JOE", null);
		CacheInfo ann = WebRootFixture.info("cmsite", "ANN", null);
		CacheManager.store("page", 0, new Cache("old", 20), joe);
		Thread.sleep(40);
		assertNull("stale entry is not served", CacheManager.get("page", 0, ann));

		CacheManager.personalize("pers", joe, CacheManager.getStateBlobCacheKey(), null);
		assertEquals(1, CacheManager.getCacheScopeForId("pers", joe));
		assertEquals(-1, CacheManager.getCacheScopeForId("pers", ann));
		assertEquals(2, CacheManager.getCacheSettingsFromHeader("role").getCacheScope());
		assertEquals(CacheSettings.NEVER_STALE, CacheManager.getCacheSettingsFromHeader("public").m_nInterval);
	}
}
