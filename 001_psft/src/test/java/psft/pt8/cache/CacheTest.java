package psft.pt8.cache;

import static org.junit.Assert.*;

import org.junit.Test;

public class CacheTest
{
	@Test
	public void entryAgesAndGoesStale() throws Exception
	{
		Cache c = new Cache("menu", 30);
		assertFalse(c.isStale());
		assertEquals("menu", c.getObject());
		assertEquals(1, c.getHitCount());
		Thread.sleep(60);
		assertTrue(c.isStale());
		assertTrue(c.getTTL() < 0);
		c.getObject(false, false, true);
		assertFalse("resetting the age makes it fresh", c.isStale());
	}

	@Test
	public void negativeAgeNeverGoesStale() throws Exception
	{
		Cache c = new Cache("x");
		Thread.sleep(5);
		assertFalse(c.isStale());
		assertEquals(-1, c.getTTL());
	}
}
