package psft.pt8.cache;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

public class RoleKeyListTest
{
	@Test
	public void roleSetsMapToStableKeys()
	{
		Integer k1 = RoleKeyList.getUserRolesKey(WebRootFixture.roles(new String[] { "RKA", "RKB", "RKC" }));
		Integer k2 = RoleKeyList.getUserRolesKey(WebRootFixture.roles(new String[] { "RKC ", "RKA", "RKB" }));
		Integer k3 = RoleKeyList.getUserRolesKey(WebRootFixture.roles(new String[] { "RKA", "RKB" }));
		assertEquals(k1, k2);
		assertFalse(k1.equals(k3));
		assertTrue(RoleKeyList.getCompKeysByRole("RKB").contains(k1));
		assertTrue(RoleKeyList.getCompKeysByRole("RKB").contains(k3));
		assertFalse(RoleKeyList.getCompKeysByRole("RKC").contains(k3));
		assertNull(RoleKeyList.getCompKeysByRole("NO_SUCH_ROLE"));
		assertTrue(RoleKeyList.getRoleToKeyMapDump().contains("USER.ROLE.RKA = "));
	}

	@Test
	public void optionSetsAndEmptySetsGetKeys()
	{
		Integer o1 = UserPersOptionsKeyList.getPersOptionsKey(WebRootFixture.roles(new String[] { "OPT1", "OPT2" }));
		assertEquals(o1, UserPersOptionsKeyList.getPersOptionsKey(WebRootFixture.roles(new String[] { "OPT2", "OPT1" })));
		Integer none = RoleKeyList.getUserRolesKey(new Hashtable());
		assertNotNull("a user without roles still gets a key", none);
		assertEquals(none, RoleKeyList.getUserRolesKey(new Hashtable()));
		assertEquals(none.intValue(), new UserInfo("NOROLES", new Hashtable(), null).getRolesKey());
	}
}
