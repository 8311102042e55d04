/*
 * A set of primitive ints with a cursor for walking it and a trim to release unused storage.
 */
package com.zendeno.core.util.collection.set;

import com.zendeno.core.util.collection.IntCursor;

/**
 * A set of int values.
 */
public interface IntSet {

	boolean add(int value);

	boolean remove(int value);

	boolean contains(int value);

	int size();

	void clear();

	IntCursor cursor();

	/**
	 * Shrinks the storage to the size of the set.
	 */
	void trim();
}
