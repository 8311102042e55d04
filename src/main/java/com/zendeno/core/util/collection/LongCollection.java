/*
 * Declares how primitive longs are added, counted and walked without boxing.
 */
package com.zendeno.core.util.collection;

/**
 * A collection of primitive long values.
 */
public interface LongCollection {

	boolean add(long value);

	int size();

	LongCursor cursor();
}
