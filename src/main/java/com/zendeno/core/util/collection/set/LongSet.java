/*
 * A long collection that adds removal, membership testing and clearing.
 */
package com.zendeno.core.util.collection.set;

import com.zendeno.core.util.collection.LongCollection;

/**
 * A set of long values.
 */
public interface LongSet extends LongCollection {

	boolean remove(long value);

	boolean contains(long value);

	void clear();
}
