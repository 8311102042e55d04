/*
 * Declares an indexed int list in which setAt writes like set but returns nothing, and trim frees
 * spare room.
 */
package com.zendeno.core.util.collection.list;

/**
 * An indexed list of int values.
 */
public interface IntList {

	int get(int index);

	/**
	 * @return the previous value
	 */
	int set(int index, int value);

	void setAt(int index, int value);

	boolean add(int value);

	int removeAt(int index);

	int size();

	void clear();

	/**
	 * Shrinks the storage to the size of the list.
	 */
	void trim();
}
