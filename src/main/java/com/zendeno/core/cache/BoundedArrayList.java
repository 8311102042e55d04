/*
 * An ArrayList whose single-element add refuses to grow past a fixed capacity by throwing an
 * unchecked exception.
 */
package com.zendeno.core.cache;

import java.util.ArrayList;

/**
 * An ArrayList with a maximum capacity.
 *
 * @param <T> Object type
 */
public class BoundedArrayList<T> extends ArrayList<T> {

	private int capacity;
	
	public BoundedArrayList(int capacity) {
		this.capacity = capacity;
	}
	
	@Override
	public boolean add(T e) {
		// A capacity of zero or less disables the limit. With capacity 3, the fourth add throws
		// before anything is stored.
		if (capacity>0 && size()==capacity)
			throw new BoundedArrayListFullException();
		return super.add(e);
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}
	
	public static class BoundedArrayListFullException extends RuntimeException {}
	
}
