/*
 * An int set stored as the keys of a LongHashMap, with every value Boolean.TRUE. Each operation
 * widens the int to long and passes it to the map. The cursor wraps the map cursor and narrows its
 * keys back to int.
 */
package com.zendeno.core.util.collection.set;

import com.zendeno.core.util.collection.IntCursor;
import com.zendeno.core.util.collection.hash.HashStrategy;
import com.zendeno.core.util.collection.map.LongHashMap;
import com.zendeno.core.util.collection.map.LongMapCursor;

/**
 * A set of int values, kept as the keys of a {@link LongHashMap}.
 */
public class IntHashSet implements IntSet {

	private final LongHashMap<Boolean> map;

	public IntHashSet() {
		map = new LongHashMap<>();
	}

	/**
	 * @param increment the least number of slots the table grows by
	 * @param loadFactor share of the slots that may be used before the table is rehashed
	 * @param capacity initial number of slots
	 */
	public IntHashSet(HashStrategy strategy, int increment, double loadFactor, int capacity) {
		map = new LongHashMap<>(strategy, increment, loadFactor, capacity);
	}

	public boolean add(int value) {
		// Because every stored value is TRUE, put returns null only for a key that was absent, so
		// add is true exactly when the set grows.
		return map.put(value, Boolean.TRUE)==null;
	}

	public boolean remove(int value) {
		// A non-null result means the key was present and is now gone.
		return map.remove(value)!=null;
	}

	public boolean contains(int value) {
		return map.containsKey(value);
	}

	public int size() {
		return map.size();
	}

	public void clear() {
		map.clear();
	}

	public void trim() {
		map.trim();
	}

	public IntCursor cursor() {
		final LongMapCursor<Boolean> c = map.cursor();
		return new IntCursor() {
			public boolean hasNext() {
				return c.hasNext();
			}
			public int next() {
				c.advance();
				// The narrowing is exact, because add only ever stores ints.
				return (int)c.key();
			}
			public void remove() {
				c.remove();
			}
		};
	}
}
