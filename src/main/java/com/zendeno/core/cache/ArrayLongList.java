/*
 * Stores a list of longs in an int-backed IntArrayList. add, set and setAt keep only the low 32
 * bits of each value, and reads sign-extend them back, so 4294967297 comes back as 1.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collection.list.AbstractLongList;
import com.zendeno.core.util.collection.list.IntArrayList;
import com.zendeno.core.util.collection.list.IntList;

public class ArrayLongList extends AbstractLongList {

	private IntList delegate;


	public ArrayLongList() {
		delegate = new IntArrayList();
	}


	public long get(int idx) {
		return delegate.get(idx);
	}


	public boolean add(long l) {
		return delegate.add((int)l);
	}


	public long set(int i, long v) {
		return delegate.set(i, (int)v);
	}


	public int size() {
		return delegate.size();
	}


	public void clear() {
		delegate.clear();
	}


	public long removeAt(int idx) {
		return delegate.removeAt(idx);
	}


	public void setAt(int idx, long l) {
		delegate.setAt(idx, (int)l);
	}


	public void trim() {
		delegate.trim();
	}
}
