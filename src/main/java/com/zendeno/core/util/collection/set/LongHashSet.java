/*
 * A long set stored as the keys of a LongHashMap whose values are all Boolean.TRUE. add and remove
 * report a change by whether the map returned null, and the cursor calls advance before each key
 * read.
 */
package com.zendeno.core.util.collection.set;

import com.zendeno.core.util.collection.LongCursor;
import com.zendeno.core.util.collection.map.LongHashMap;
import com.zendeno.core.util.collection.map.LongMapCursor;

/**
 * A set of 64-bit long values, kept as the keys of a {@link LongHashMap}.
 */
public class LongHashSet extends AbstractLongSet {

	private final LongHashMap<Boolean> map;

	/**
	 * @param capacity initial number of table slots
	 */
	public LongHashSet(int capacity) {
		map = new LongHashMap<>(capacity);
	}

	public boolean add(long value) {
		// put returns null only for a new key, since the stored value is never null.
		return map.put(value, Boolean.TRUE)==null;
	}

	public boolean remove(long value) {
		return map.remove(value)!=null;
	}

	public boolean contains(long value) {
		return map.containsKey(value);
	}

	public int size() {
		return map.size();
	}

	public void clear() {
		map.clear();
	}

	public LongCursor cursor() {
		final LongMapCursor<Boolean> c = map.cursor();
		return new LongCursor() {
			public boolean hasNext() {
				return c.hasNext();
			}
			public long next() {
				c.advance();
				return c.key();
			}
			public void remove() {
				c.remove();
			}
		};
	}
}
