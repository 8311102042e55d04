/*
 * Lets code step through int values one at a time.
 */
package com.zendeno.core.util.collection;

/**
 * Walks the values of an int collection once; remove() drops the value last returned by next().
 */
public interface IntCursor {

	boolean hasNext();

	int next();

	void remove();
}
