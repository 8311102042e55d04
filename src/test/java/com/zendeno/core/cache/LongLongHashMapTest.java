/*
 * Checks a long-to-long map: growth from a tiny capacity, 0 returned for absent keys, views that
 * write through, and an iterator that fails fast.
 */
package com.zendeno.core.cache;

import org.junit.Test;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

import static org.junit.Assert.*;

public class LongLongHashMapTest {

	@Test
	public void putGetRemoveAndGrowthPastThreshold() {
		LongLongHashMap map = new LongLongHashMap(2);
		// Keys k<<33 differ only above bit 32, and put returns 0 rather than null for a key that
		// was absent.
		for (long k=0; k<20; k++)
			assertEquals(0, map.put(k<<33, k+100));
		assertTrue(map.capacity()>=27);
		assertEquals(20, map.size());
		for (long k=0; k<20; k++)
			assertEquals(k+100, map.get(k<<33));
		assertEquals(105, map.put(5L<<33, 7));
		assertEquals(7, map.remove(5L<<33));
		// A second removal of the same key also yields 0.
		assertEquals(0, map.remove(5L<<33));
		assertFalse(map.containsKey(5L<<33));
		assertTrue(map.containsKey(6L<<33));
		assertTrue(map.containsValue(119));
		assertFalse(map.containsValue(7));
		assertEquals(19, map.size());
	}

	@Test
	public void viewIteratorsRemoveFromTheMap() {
		LongLongHashMap map = new LongLongHashMap();
		for (long k=1; k<=4; k++)
			map.put(k, k*10);

		// Removals through the key set, the values view and the entry iterator are all expected to
		// change the map itself.
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			if ((Long)it.next()==1)
				it.remove();
		}
		it = map.values().iterator();
		while (it.hasNext()) {
			if ((Long)it.next()==20)
				it.remove();
		}
		assertTrue(map.keySet().remove(3L));
		assertEquals(1, map.size());

		it = map.entrySet().iterator();
		LongLongHashMap.Entry e = (LongLongHashMap.Entry)it.next();
		assertEquals(4, e.getKey());
		assertEquals(40, e.getValue());
		assertTrue(map.entrySet().contains(e));
		it.remove();
		// A second remove on the same entry must throw IllegalStateException.
		try {
			it.remove();
			fail();
		}
		catch (IllegalStateException expected) {}
		assertTrue(map.isEmpty());
		assertFalse(map.keySet().iterator().hasNext());
	}

	@Test(expected = ConcurrentModificationException.class)
	public void iteratorFailsAfterPut() {
		LongLongHashMap map = new LongLongHashMap();
		map.put(1, 1);
		Iterator it = map.keySet().iterator();
		// A put after the iterator was made must make its next call throw.
		map.put(2, 2);
		it.next();
	}
}
