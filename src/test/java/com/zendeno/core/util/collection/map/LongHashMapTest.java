package com.zendeno.core.util.collection.map;

import com.zendeno.core.util.collection.LongCursor;
import com.zendeno.core.util.collection.set.LongHashSet;
import com.zendeno.core.util.collection.set.LongSet;
import org.junit.Test;

import static org.junit.Assert.*;

public class LongHashMapTest {

	@Test
	public void keysKeepAll64Bits() {
		LongSet set = new LongHashSet(4);
		assertTrue(set.add(1L<<32));
		assertFalse(set.contains(0));
		assertTrue(set.add(0));
		assertEquals(2, set.size());
	}

	@Test
	public void growsAndReusesRemovedSlots() {
		LongHashMap<Long> map = new LongHashMap<>(2);
		for (int round=0; round<3; round++) {
			for (long k=0; k<500; k++)
				map.put(k*7919, k);
			for (long k=0; k<500; k+=2)
				assertEquals(Long.valueOf(k), map.remove(k*7919));
		}
		assertEquals(250, map.size());
		for (long k=0; k<500; k++)
			assertEquals(k%2==1, map.containsKey(k*7919));

		LongMapCursor<Long> c = map.cursor();
		int seen = 0;
		while (c.hasNext()) {
			c.advance();
			assertEquals(c.key(), c.value()*7919);
			seen++;
			if (c.value()>100)
				c.remove();
		}
		assertEquals(250, seen);
		assertEquals(50, map.size());
		assertEquals(50, map.values().size());

		LongCursor keys = map.keySet().cursor();
		while (keys.hasNext())
			assertTrue(keys.next()<=100*7919);
	}
}
