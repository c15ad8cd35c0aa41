package psft.pt8.cache.memory;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import psft.pt8.cache.Cache;
import psft.pt8.cache.WebRootFixture;
import psft.pt8.cache.id.HierCacheKey;
import psft.pt8.util.NameSpace;
import psft.pt8.util.Path;

public class MemoryMappedFileManagerTest
{
	@BeforeClass
	public static void webRoot() throws Exception
	{
		WebRootFixture.init();
	}

	@Test
	public void keepsSerializedEntriesInCacheFilesUnderWebRoot()
	{
		MemoryMappedFileManager mgr = new MemoryMappedFileManager();
		NameSpace ns = new NameSpace();
		ns.addToPath("mmfm");
		mgr.init(ns);
		HierCacheKey k = new HierCacheKey(new Path().addToPath("ROOT"), "ENTRY");
		StringBuffer big = new StringBuffer();
		for (int i = 0; i < 200; i++)
			big.append("menu").append(i);

		assertTrue(mgr.store(k, ns, new Cache(big.toString())));
		assertEquals(big.toString(), mgr.get(k, ns));

		File dir = new File(FileChannelPool.dir);
		assertTrue(dir.getPath().startsWith(new File(MemoryManager.ROOT).getPath()));
		long bytes = 0;
		for (File f : dir.listFiles())
			if (f.getName().startsWith(FileChannelPool.FILENAME))
				bytes += f.length();
		assertTrue("the entry's bytes are in the cache files", bytes > big.length());

		assertTrue(mgr.store(k, ns, new Cache("short")));
		assertEquals("short", mgr.get(k, ns));

		mgr.delete(k, ns);
		assertNull(mgr.get(k, ns));
	}
}
