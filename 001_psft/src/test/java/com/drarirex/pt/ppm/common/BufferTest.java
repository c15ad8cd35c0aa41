package com.drarirex.pt.ppm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.List;

import org.junit.Test;

public class BufferTest {

	private static TransData trans(long inst) {
		return new TransData(1, 113, 0, 0, 1000L, 1000L, 60, "OPR", "t", null, null,
				new Object[7], null, 0, inst, 0, inst);
	}

	private static EventData event(long inst) {
		return new EventData(1, 601, 1000L, 4, new Object[7], null, inst);
	}

	@Test
	public void coalescesStartAndStopOfOneInstanceIntoAtomic() {
		Buffer b = new Buffer(true);
		TransData d = trans(5);
		b.add(d);
		// the transaction keeps changing its own record after handing it in
		d.m_action = 2;
		d.m_nSequence = 1;
		d.m_nStatus = 1;
		b.add(d);
		b.add(trans(6));

		List l = b.flip();
		assertEquals(2, l.size());
		TransData merged = (TransData) l.get(0);
		assertNotSame(d, merged);
		assertEquals(3, merged.m_action);
		assertEquals(1, merged.m_nStatus);
		assertEquals(0, b.count());
		assertEquals(0, b.size());

		// after a flip the same instance starts a new record
		d.m_action = 1;
		b.add(d);
		assertEquals(1, ((TransData) b.flip().get(0)).m_action);
	}

	@Test
	public void dropsWhatDoesNotFitAndReportsItUntilTheNextFlip() {
		int one = event(1).size();
		Buffer b = new Buffer(false, 2 * one);
		assertEquals(0, b.add(event(1)));
		assertEquals(0, b.add(event(2)));
		assertEquals(1, b.add(event(3)));
		assertEquals(2, b.count());
		assertEquals(0, b.getDropped());

		assertEquals(1, b.flip(1).size());
		// the count stays readable until the next flip
		assertEquals(1, b.getDropped());
		assertEquals(1, b.getDropped());
		assertEquals(2L, ((EventData) b.flip(5).get(0)).m_nInstID);
		assertEquals(0, b.getDropped());
	}

	@Test
	public void pushBackPutsItemsInFront() {
		Buffer b = new Buffer(false, 1000);
		b.add(event(1));
		b.add(event(2));
		List l = b.flip(1);
		b.add(event(3));
		b.pushBack(l);
		List all = b.flip();
		assertEquals(1L, ((EventData) all.get(0)).m_nInstID);
		assertEquals(3L, ((EventData) all.get(2)).m_nInstID);
	}
}
