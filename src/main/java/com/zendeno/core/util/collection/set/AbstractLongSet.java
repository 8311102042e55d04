/*
 * Shared base for long sets that supplies bulk adding through the other collection's cursor.
 */
package com.zendeno.core.util.collection.set;

import com.zendeno.core.util.collection.LongCollection;
import com.zendeno.core.util.collection.LongCursor;

/**
 * Base of the long sets.
 */
public abstract class AbstractLongSet implements LongSet {

	/**
	 * @return true when the set changed
	 */
	public boolean addAll(LongCollection values) {
		boolean changed = false;
		LongCursor c = values.cursor();
		while (c.hasNext())
			changed |= add(c.next());
		return changed;
	}
}
