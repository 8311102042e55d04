/*
 * Read-only view of one map walk in which hasNext must be checked and advance called before each
 * read or removal.
 */
package com.zendeno.core.util.collection.map;

/**
 * Walks the entries of an int-keyed map: advance() moves to the next entry, key() and value() read it,
 * remove() drops it.
 */
public interface IntMapCursor<T> {

	boolean hasNext();

	void advance();

	int key();

	T value();

	void remove();
}
