/*
 * Checks that a bounded list with capacity 2 keeps duplicates and throws its own exception on a
 * third add.
 */
package com.zendeno.core.cache;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BoundedArrayListTest {

	@Test(expected = BoundedArrayList.BoundedArrayListFullException.class)
	public void addPastCapacityThrows() {
		BoundedArrayList<String> list = new BoundedArrayList<>(2);
		list.add("a");
		list.add("a");
		assertEquals(2, list.size());
		list.add("b");
	}
}
