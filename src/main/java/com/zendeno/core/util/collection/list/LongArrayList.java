/*
 * A growable list of longs in one array. add appends at size and, when the array is full, first
 * copies it into a larger one, while get and set accept only indices below size, never merely
 * below the array length.
 */
package com.zendeno.core.util.collection.list;

import java.util.Arrays;

/**
 * A long list backed by an array that grows as values are added, for values wider than an int.
 */
public class LongArrayList extends AbstractLongList {

	private long[] data = new long[10];

	private int size;

	public long get(int index) {
		check(index);
		return data[index];
	}

	public long set(int index, long value) {
		check(index);
		long old = data[index];
		data[index] = value;
		return old;
	}

	@Override
	public boolean add(long value) {
		// Growth is size*2+1, so the starting 10 slots become 21, then 43; the +1 lets the array
		// still grow if it ever has length zero.
		if (size==data.length)
			data = Arrays.copyOf(data, size*2+1);
		data[size++] = value;
		return true;
	}

	public int size() {
		return size;
	}

	private void check(int index) {
		if (index<0 || index>=size)
			throw new IndexOutOfBoundsException("index "+index+", size "+size);
	}
}
