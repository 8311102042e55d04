/*
 * A map from long keys to objects, backed by an IntObjectHashMap. Every key is narrowed to int on
 * lookup, insert and removal, so keys 1 and 4294967297 address the same entry. Values are cast
 * back to T without a check, and the cursor and views delegate straight to the int map.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collection.map.AbstractLongMap;
import com.zendeno.core.util.collection.map.IntMapCursor;
import com.zendeno.core.util.collection.map.IntObjectHashMap;
import com.zendeno.core.util.collection.map.LongMapCursor;
import com.zendeno.core.util.collection.set.LongSet;

import java.util.Collection;

public class LongKeyMap<T> extends AbstractLongMap<T> {

	private IntObjectHashMap map;
	
	public LongKeyMap() {
		this.map = new IntObjectHashMap<>();
	}
	
	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public boolean containsKey(long key) {
		return map.containsKey((int)key);
	}

	@Override
	public boolean containsValue(Object value) {
		return map.containsValue(value);
	}

	@Override
	public LongMapCursor<T> cursor() {
		// The returned cursor forwards every call, so key() gives the stored int widened to long
		// with sign extension.
		final IntMapCursor iterator = map.cursor();
		return new LongMapCursor<T>() {
			public boolean hasNext() {
				return iterator.hasNext();
			}
			public void advance() {
				iterator.advance();
			}
			public void remove() {
				iterator.remove();
			}
			public long key() {
				return iterator.key();
			}
			@SuppressWarnings({"unchecked"})
			public T value() {
				return (T)iterator.value();
			}
		};
	}

	@SuppressWarnings({"unchecked"})
	@Override
	public T get(long key) {
		return (T)map.get((int)key);
	}

	@Override
	public LongSet keySet() {
		// Wraps the int key set through LongHashSet's delegating constructor instead of copying
		// the keys one by one.
		return new LongHashSet(map.keySet());
	}

	@SuppressWarnings({"unchecked"})
	@Override
	public T put(long key, T value) {
		return (T)map.put((int)key, value);
	}

	@SuppressWarnings({"unchecked"})
	@Override
	public T remove(long key) {
		return (T)map.remove((int)key);
	}

	@Override
	public int size() {
		return map.size();
	}

	@SuppressWarnings({"unchecked"})
	@Override
	public Collection<T> values() {
		return map.values();
	}

}
