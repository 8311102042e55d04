/*
 * A HashSet that throws an unchecked exception instead of adding a new element once it holds
 * capacity elements.
 */
package com.zendeno.core.cache;

import java.util.HashSet;

/**
 * A HashSet with a maximum capacity.
 *
 * @param <T> Object type
 */
public class BoundedHashSet<T> extends HashSet<T> {

	private int capacity;
	
	public BoundedHashSet(int capacity) {
		this.capacity = capacity;
	}
	
	@Override
	public boolean add(T e) {
		// The contains check lets a full set accept an element it already holds, because that add
		// would not grow it. A capacity of zero or less means unbounded.
		if (capacity>0 && size()==capacity && !contains(e))
			throw new BoundedHashSetFullException();
		return super.add(e);
	}

	public static class BoundedHashSetFullException extends RuntimeException {}
	
}
