/*
 * An indexed list of longs that adds positional get, set and removal, an emptiness test and bulk
 * adding to the collection type it extends.
 */
package com.zendeno.core.util.collection.list;

import com.zendeno.core.util.collection.LongCollection;

/**
 * An indexed list of long values.
 */
public interface LongList extends LongCollection {

	long get(int index);

	long set(int index, long value);

	long removeAt(int index);

	boolean isEmpty();

	void addAll(LongCollection values);
}
