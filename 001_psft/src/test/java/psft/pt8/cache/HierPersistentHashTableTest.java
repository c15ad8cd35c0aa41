package psft.pt8.cache;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import psft.pt8.cache.id.CacheKeyConstraint;
import psft.pt8.cache.id.HierCacheKey;
import psft.pt8.util.Path;

public class HierPersistentHashTableTest
{
	@BeforeClass
	public static void webRoot() throws Exception
	{
		WebRootFixture.init();
	}

	private static Path path(String s)
	{
		Path p = new Path();
		for (String e : s.split("\\."))
			p.addToPath(e);
		return p;
	}

	private static HierCacheKey key(String path, String id, String url)
	{
		return new HierCacheKey(path(path), id, new CacheKeyConstraint[] { new CacheKeyConstraint("url", url) });
	}

	@Test
	public void storesByPathIdAndConstraints() throws Exception
	{
		HierPersistentHashTable t = new HierPersistentHashTable();
		t.putCache(key("ROOT.F1", "E", "u1"), new Cache("one"));
		t.putCache(key("ROOT.F1", "E", "u2"), new Cache("two"));
		t.putCache(key("ROOT.F2", "E", "u1"), new Cache("three"));

		assertEquals("one", t.getCache(key("ROOT.F1", "E", "u1")).getObject());
		assertEquals("two", t.getCache(key("ROOT.F1", "E", "u2")).getObject());
		assertEquals("three", t.getCache(key("ROOT.F2", "E", "u1")).getObject());
		assertNull(t.getCache(key("ROOT.F1", "E", "u3")));
	}

	@Test
	public void removingFolderRemovesEverythingUnderIt() throws Exception
	{
		HierPersistentHashTable t = new HierPersistentHashTable();
		t.putCache(key("ROOT.F1", "E1", "u"), new Cache("a"));
		t.putCache(key("ROOT.F1.F11", "E2", "u"), new Cache("b"));
		t.putCache(key("ROOT.F1.F11.F111", "E3", "u"), new Cache("c"));
		t.putCache(key("ROOT.F2", "E4", "u"), new Cache("d"));

		t.removeCache(new HierCacheKey(path("ROOT"), "F1"));

		assertNull(t.getCache(key("ROOT.F1", "E1", "u")));
		assertNull(t.getCache(key("ROOT.F1.F11", "E2", "u")));
		assertNull(t.getCache(key("ROOT.F1.F11.F111", "E3", "u")));
		assertEquals("d", t.getCache(key("ROOT.F2", "E4", "u")).getObject());
	}

	@Test
	public void persistentEntryIsKeptOffHeapAndServedBack() throws Exception
	{
		HierPersistentHashTable t = new HierPersistentHashTable();
		HierCacheKey k = key("ROOT.F1", "E", "u");
		Cache c = new Cache("kept in file");
		c.setPersistence(true);
		t.putCache(k, c);
		assertFalse("master gives its object to the file store", c.isCached());
		assertEquals("kept in file", t.getCache(k).getObject());
		assertTrue(t.describe(0).toString().contains("RANGEMAP"));
	}
}
