package com.drarirex.pt.ppm.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarirex.pt.ppm.common.BufferHeaderData;
import com.drarirex.pt.ppm.common.EventData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * How a site's manager hands agent data to its PPMI clients: in batches of at most maxBatch
 * items, one client of a group per item, a refused chunk dropped, an unreachable client removed.
 */
public class DeliveryTest
{
	private final List listeners = new ArrayList();

	private MonitorWebTest.Listener listener(int code) throws Exception
	{
		MonitorWebTest.Listener l = new MonitorWebTest.Listener(code);
		listeners.add(l);
		return l;
	}

	@After
	public void stop()
	{
		for (Object l : listeners)
			((MonitorWebTest.Listener) l).server.stop(0);
	}

	private static List events(int from, int n)
	{
		BufferHeaderData head = new BufferHeaderData("1", "SYS", "WEBSERVER", 7);
		List l = new ArrayList();
		for (int i = from; i < from + n; i++)
		{
			EventData e = new EventData(1, 601, 1000L, 4, new Object[7], null, i);
			e.setHeader(head);
			l.add(e);
		}
		return l;
	}

	private static int count(String s, String part)
	{
		int n = 0;
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1))
			n++;
		return n;
	}

	@Test
	public void batchesOfAtMostMaxBatchAndOneClientOfAGroupPerItem() throws Exception
	{
		PPMIClientManager m = new PPMIClientManager("t1");
		MonitorWebTest.Listener a = listener(200);
		MonitorWebTest.Listener b = listener(200);
		m.addPPMIClient(a.url, "g", 2, "1");
		m.enqueue(events(0, 5));
		a.await("<eventInstanceID>4<");
		synchronized (a.bodies)
		{
			int items = 0;
			for (Object body : a.bodies)
			{
				int n = count((String) body, "<event ");
				assertTrue(n <= 2);
				items += n;
			}
			assertEquals(5, items);
		}

		m.addPPMIClient(b.url, "g", 100, "2");
		a.bodies.clear();
		m.enqueue(events(10, 40));
		Thread.sleep(1500);
		String all = a.await() + b.await();
		assertEquals(40, count(all, "<event "));
		for (int i = 10; i < 50; i++)
			assertEquals(1, count(all, "<eventInstanceID>" + i + "<"));
	}

	@Test
	public void refusedChunkIsDroppedAndAnUnreachableClientRemoved() throws Exception
	{
		PPMIClientManager m = new PPMIClientManager("t2");
		MonitorWebTest.Listener l = listener(500);
		m.addPPMIClient(l.url, "g", 10, "1");
		m.enqueue(events(0, 1));
		l.await("<eventInstanceID>0<");
		l.code = 200;
		m.enqueue(events(1, 1));
		// the refused item is not sent again
		String got = l.await("<eventInstanceID>1<");
		assertEquals(1, count(got, "<eventInstanceID>0<"));
		assertTrue(m.isKnownClient("1"));

		l.server.stop(0);
		m.enqueue(events(2, 1));
		long end = System.currentTimeMillis() + 10000;
		while (m.isKnownClient("1") && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertFalse(m.isKnownClient("1"));
		assertFalse(m.isActive());
	}
}
