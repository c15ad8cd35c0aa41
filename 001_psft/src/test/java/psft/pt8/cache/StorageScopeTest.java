package psft.pt8.cache;

import static org.junit.Assert.*;

import org.junit.Test;

import psft.pt8.cache.id.OprScopeId;

public class StorageScopeTest
{
	@Test
	public void scopesGiveApplicationUserAndRoleKeys()
	{
		assertEquals(0, new ApplicationStorageScope().getStorageScope());
		assertEquals("CACHESCOPE.APPLICATION.0", new ApplicationStorageScope().getCanonicalKey().toString());
		assertEquals("CACHESCOPE.USER.JOE", new UserStorageScope("JOE").getCanonicalKey().toString());
		assertEquals("CACHESCOPE.ROLE.7", new RoleStorageScope(Integer.valueOf(7)).getCanonicalKey().toString());
		assertEquals(new UserStorageScope("JOE").getCanonicalKey(), new UserStorageScope(new OprScopeId("JOE")).getCanonicalKey());
	}

	@Test
	public void headerChoosesScope()
	{
		CacheInfo info = WebRootFixture.info("ps", "JOE", WebRootFixture.roles(new String[] { "R1" }));
		assertTrue(CacheUtil.getCacheScopeFromHeader("public, max-age=60", info) instanceof ApplicationStorageScope);
		assertEquals("CACHESCOPE.USER.JOE", CacheUtil.getCacheScopeFromHeader("private", info).getCanonicalKey().toString());
		assertEquals(2, CacheUtil.getCacheScopeFromHeader("max-age=60", info).getStorageScope());
		assertNull(CacheUtil.getCacheScopeFromHeader(null, info));
	}

	@Test
	public void personalizationIsPerOperator()
	{
		RoleStorageScope s = new RoleStorageScope(Integer.valueOf(3));
		assertFalse(s.isPersonalized(new OprScopeId("JOE")));
		s.personalize(new OprScopeId("JOE"));
		assertTrue(s.isPersonalized(new OprScopeId("JOE")));
		assertFalse(s.isPersonalized(new OprScopeId("ANN")));
	}
}
