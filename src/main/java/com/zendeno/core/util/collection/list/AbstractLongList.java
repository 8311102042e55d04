/*
 * Gives long lists an index-based cursor, isEmpty and addAll built on get, size, add and removeAt,
 * which are left to subclasses.
 */
package com.zendeno.core.util.collection.list;

import com.zendeno.core.util.collection.LongCollection;
import com.zendeno.core.util.collection.LongCursor;

import java.util.NoSuchElementException;

/**
 * Base of the long lists: a cursor that walks the list by index; removeAt throws unless a list supports it.
 */
public abstract class AbstractLongList implements LongList {

	public LongCursor cursor() {
		return new LongCursor() {
			int next;
			// -1 when no value may be removed: before the first next and after each remove.
			int last = -1;

			public boolean hasNext() {
				return next<size();
			}

			public long next() {
				if (next>=size())
					throw new NoSuchElementException();
				last = next++;
				return get(last);
			}

			public void remove() {
				if (last<0)
					throw new IllegalStateException();
				removeAt(last);
				// Values after the removed one shift down, so next steps back to that index.
				// Removing at 2 brings the old value at 3 down to 2, which is returned next.
				next = last;
				last = -1;
			}
		};
	}

	public long removeAt(int index) {
		throw new UnsupportedOperationException();
	}

	public boolean isEmpty() {
		return size()==0;
	}

	public void addAll(LongCollection values) {
		LongCursor c = values.cursor();
		while (c.hasNext())
			add(c.next());
	}
}
