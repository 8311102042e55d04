/*
 * A walk over a long-keyed map in which hasNext is checked and advance is called before each key,
 * value or remove.
 */
package com.zendeno.core.util.collection.map;

/**
 * Walks the entries of a long-keyed map: advance() moves to the next entry, key() and value() read it,
 * remove() drops it.
 */
public interface LongMapCursor<T> {

	boolean hasNext();

	void advance();

	long key();

	T value();

	void remove();
}
