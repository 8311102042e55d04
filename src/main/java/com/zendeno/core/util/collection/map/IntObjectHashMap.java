/*
 * An int-keyed map that widens every key to long and hands all work to a private LongHashMap. Its
 * cursor narrows keys back to int, and keySet and values are built fresh from that map rather than
 * being live views.
 */
package com.zendeno.core.util.collection.map;

import com.zendeno.core.util.collection.set.IntHashSet;
import com.zendeno.core.util.collection.set.IntSet;

import java.util.Collection;

/**
 * A hash map with primitive int keys, kept in a {@link LongHashMap}.
 */
public class IntObjectHashMap<V> {

	private final LongHashMap<V> map = new LongHashMap<>();

	public V get(int key) {
		return map.get(key);
	}

	public V put(int key, V value) {
		return map.put(key, value);
	}

	public V remove(int key) {
		return map.remove(key);
	}

	public boolean containsKey(int key) {
		return map.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	public int size() {
		return map.size();
	}

	public void clear() {
		map.clear();
	}

	/**
	 * @return a copy of the keys
	 */
	public IntSet keySet() {
		// The set is filled by walking the cursor, calling hasNext then advance before each key()
		// read, so later changes to the map do not reach it.
		IntSet set = new IntHashSet();
		IntMapCursor<V> c = cursor();
		while (c.hasNext()) {
			c.advance();
			set.add(c.key());
		}
		return set;
	}

	/**
	 * @return a copy of the values
	 */
	public Collection<V> values() {
		return map.values();
	}

	public IntMapCursor<V> cursor() {
		final LongMapCursor<V> c = map.cursor();
		return new IntMapCursor<V>() {
			public boolean hasNext() {
				return c.hasNext();
			}
			public void advance() {
				c.advance();
			}
			public int key() {
				// The cast back to int is exact, because only put(int, V) writes to the inner map,
				// so every stored key came from an int.
				return (int)c.key();
			}
			public V value() {
				return c.value();
			}
			public void remove() {
				c.remove();
			}
		};
	}
}
