/*
 * Checks a long-keyed map, its copied key and value collections, cursor removal, and a long run of
 * keys put and removed, plus a long set built from a list.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collection.LongCursor;
import com.zendeno.core.util.collection.map.LongMapCursor;
import com.zendeno.core.util.collection.set.LongSet;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;

public class LongKeyMapTest {

	@Test
	public void putGetRemoveKeySetValuesAndCursor() {
		LongKeyMap<String> map = new LongKeyMap<>();
		// 40 keys are put, so the default table must grow while they go in.
		for (int i=1; i<=40; i++)
			assertNull(map.put(i, "v"+i));
		assertEquals("v7", map.put(7, "seven"));
		assertEquals("seven", map.get(7));
		assertEquals("v8", map.remove(8));
		assertNull(map.get(8));
		assertFalse(map.containsKey(8));
		assertTrue(map.containsValue("v9"));
		assertEquals(39, map.size());

		LongSet keys = map.keySet();
		assertEquals(39, keys.size());
		assertTrue(keys.contains(40));
		assertFalse(keys.contains(8));
		assertTrue(map.values().contains("seven"));

		LongMapCursor<String> c = map.cursor();
		while (c.hasNext()) {
			c.advance();
			// Key 7 was overwritten earlier, so its value is the replacement and every other key
			// keeps "v" plus the key.
			assertEquals(c.key()==7 ? "seven" : "v"+c.key(), c.value());
			if (c.key()>2)
				c.remove();
		}
		assertEquals(new HashSet<>(Arrays.asList("v1", "v2")), new HashSet<>(map.values()));
	}

	@Test(timeout = 10000)
	public void keysThatComeAndGoDoNotFillTheTable() {
		LongKeyMap<Integer> map = new LongKeyMap<>();
		for (int k=0; k<2000; k++) {
			map.put(k, k);
			if (k>=10)
				assertEquals(Integer.valueOf(k-10), map.remove(k-10));
			assertFalse(map.containsKey(k+1));
		}
		assertEquals(10, map.size());
	}

	@Test
	public void longHashSetAddRemoveAndCursorRemove() {
		LongHashSet set = new LongHashSet(Arrays.asList(5L, 6L, 7L));
		assertFalse(set.add(6));
		assertTrue(set.remove(5));
		assertFalse(set.remove(5));
		LongCursor c = set.cursor();
		while (c.hasNext()) {
			if (c.next()==6)
				c.remove();
		}
		assertEquals(1, set.size());
		assertTrue(set.contains(7));
		assertFalse(set.contains(6));
		// A set built from another set copies its one remaining value.
		assertEquals(1, new LongHashSet(set).size());
	}
}
