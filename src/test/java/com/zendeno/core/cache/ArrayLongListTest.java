/*
 * Checks an array-backed long list: replacing a value, positional removal, and removal through a
 * cursor during a walk.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collection.LongCursor;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ArrayLongListTest {

	@Test
	public void addGetSetRemoveAndCursorRemove() {
		ArrayLongList list = new ArrayLongList();
		for (int i=0; i<5; i++)
			list.add(i*10);
		assertEquals(20, list.set(2, 21));
		assertEquals(21, list.get(2));
		assertEquals(0, list.removeAt(0));

		LongCursor c = list.cursor();
		StringBuilder seen = new StringBuilder();
		while (c.hasNext()) {
			long l = c.next();
			seen.append(l).append(' ');
			if (l==21 || l==40)
				c.remove();
		}
		// After removeAt(0) the list is 10 21 30 40; the cursor still yields every value while 21
		// and 40 are removed, which leaves 10 and 30.
		assertEquals("10 21 30 40 ", seen.toString());
		assertEquals(2, list.size());
		assertEquals(10, list.get(0));
		assertEquals(30, list.get(1));
		assertFalse(list.isEmpty());
	}
}
