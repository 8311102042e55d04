/*
 * A map keyed by primitive longs: plain get, put and remove, whole-map queries, copied key and
 * value collections, and a cursor that walks entries and can remove while it walks.
 */
package com.zendeno.core.util.collection.map;

import com.zendeno.core.util.collection.set.LongSet;

import java.util.Collection;

/**
 * A map with primitive long keys.
 */
public interface LongMap<T> {

	T get(long key);

	/**
	 * @return the previous value, or null
	 */
	T put(long key, T value);

	/**
	 * @return the removed value, or null
	 */
	T remove(long key);

	boolean containsKey(long key);

	boolean containsValue(Object value);

	int size();

	void clear();

	LongSet keySet();

	Collection<T> values();

	/**
	 * The cursor is the only way shown to remove entries during a walk.
	 */
	LongMapCursor<T> cursor();
}
