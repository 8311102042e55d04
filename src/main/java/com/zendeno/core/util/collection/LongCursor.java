/*
 * Declares a single-pass walk over long values, as handed out by LongCollection.cursor.
 */
package com.zendeno.core.util.collection;

/**
 * Walks the values of a long collection once; remove() drops the value last returned by next().
 */
public interface LongCursor {

	boolean hasNext();

	long next();

	void remove();
}
