package psft.pt8.cache;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import psft.pt8.cache.id.StringCacheId;

public class PersistentHashMapTest
{
	@Test
	public void storesSpillsAndReloads() throws Exception
	{
		File dir = Files.createTempDirectory("phm").toFile();
		PersistentHashMap m = new PersistentHashMap(10, true, dir.getPath());
		m.put("a", "plain");
		m.put("b", "spilled", -1, false, true);
		File file = new File(PersistenceManager.getFileName("b", dir.getPath()));

		assertEquals("plain", m.get("a"));
		assertTrue("persistent entry is written out", file.exists());
		assertFalse(m.getMemoryCache("b").isCached());
		assertEquals("spilled", m.get("b"));
		assertFalse("reloading deletes the file", file.exists());
		assertTrue(m.getMemoryCache("b").isCached());
		assertEquals("plain", m.remove("a"));
		assertNull(m.get("a"));
	}

	@Test
	public void nestedStores()
	{
		PersistentHashMap m = new PersistentHashMap();
		StringCacheId id = new StringCacheId("CHILD");
		assertNull(m.getCacheStore(id, false));
		PersistentHashMap child = m.getCacheStore(id, true);
		child.put("k", "v");
		assertTrue(m.containsCacheStore(id));
		assertSame(child, m.getCacheStore(new StringCacheId("CHILD"), false));
		assertTrue(m.describe(0).toString().contains("<storage>"));
		assertSame(child, m.removeCacheStore(id));
		assertFalse(m.containsCacheStore(id));
	}

	@Test
	public void spilledEntryRemovedFromTableAndDisk() throws Exception
	{
		File dir = Files.createTempDirectory("phm").toFile();
		PersistentHashMap m = new PersistentHashMap(10, true, dir.getPath());
		m.put("b", "spilled", -1, false, true);
		Cache removed = m.removeCache("b");
		assertEquals("spilled", removed.getObject());
		assertFalse(m.containsKey("b"));
		assertFalse(new File(PersistenceManager.getFileName("b", dir.getPath())).exists());
	}
}
