/*
 * Checks that adding an element already present returns false and uses no room, while a new third
 * element throws.
 */
package com.zendeno.core.cache;

import org.junit.Test;

import static org.junit.Assert.assertFalse;

public class BoundedHashSetTest {

	@Test(expected = BoundedHashSet.BoundedHashSetFullException.class)
	public void newElementPastCapacityThrows() {
		BoundedHashSet<String> set = new BoundedHashSet<>(2);
		set.add("a");
		set.add("b");
		assertFalse(set.add("a"));
		set.add("c");
	}
}
