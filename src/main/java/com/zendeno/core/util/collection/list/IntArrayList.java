/*
 * Stores ints in an array that grows to twice its size plus one when full. Every get and set is
 * checked against the size, not the capacity.
 */
package com.zendeno.core.util.collection.list;

import java.util.Arrays;

/**
 * An int list backed by an array that grows as values are added.
 */
public class IntArrayList implements IntList {

	private int[] data = new int[10];

	private int size;

	public int get(int index) {
		check(index);
		return data[index];
	}

	public int set(int index, int value) {
		check(index);
		int old = data[index];
		data[index] = value;
		return old;
	}

	public void setAt(int index, int value) {
		set(index, value);
	}

	public boolean add(int value) {
		if (size==data.length)
			data = Arrays.copyOf(data, size*2+1);
		data[size++] = value;
		return true;
	}

	public int removeAt(int index) {
		int old = get(index);
		// Moves the later values down one place over the removed one.
		System.arraycopy(data, index+1, data, index, size-index-1);
		size--;
		return old;
	}

	public int size() {
		return size;
	}

	/**
	 * @return a copy of the values, in order
	 */
	public int[] elements() {
		return Arrays.copyOf(data, size);
	}

	public void clear() {
		// The array keeps its length and old values, but check stops reads past the new size.
		size = 0;
	}

	public void trim() {
		data = Arrays.copyOf(data, size);
	}

	private void check(int index) {
		if (index<0 || index>=size)
			throw new IndexOutOfBoundsException("index "+index+", size "+size);
	}
}
