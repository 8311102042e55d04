/*
 * A set of longs that stores each value as an int in an IntSet. Only the low 32 bits take part in
 * add, remove and contains, and values read through the cursor are sign-extended. The cursor
 * adapts the IntSet's cursor one call to one call, including removal.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collection.IntCursor;
import com.zendeno.core.util.collection.LongCollection;
import com.zendeno.core.util.collection.LongCursor;
import com.zendeno.core.util.collection.hash.HashStrategy;
import com.zendeno.core.util.collection.set.AbstractLongSet;
import com.zendeno.core.util.collection.set.IntHashSet;
import com.zendeno.core.util.collection.set.IntSet;

import java.util.Collection;

/**
 * A long set backed by an {@link IntSet}. Values are stored as ints.
 */
public class LongHashSet extends AbstractLongSet {

	private final IntSet delegate;
	
	public LongHashSet() {
		this.delegate = new IntHashSet();
	}
	
	/**
	 * Uses the given IntSet directly as storage; LongKeyMap.keySet passes its map's key set
	 * through here.
	 */
	public LongHashSet(IntSet delegate) {
		this.delegate = delegate;
	}
	
	public LongHashSet(Collection<Long> values) {
		this();
		// Duplicates collapse, and two longs with the same low 32 bits count as one element.
		for (long l : values)
			add(l);
	}
	
	public LongHashSet(LongCollection values) {
		this();
		addAll(values);
	}
	
	public LongHashSet(int inc, int lf) {
		// Passes inc and lf to IntHashSet together with the default hash strategy and 0.75.
		this.delegate = new IntHashSet(HashStrategy.DEFAULT, inc, 0.75, lf);
	}

    @Override
    public boolean add(long l) {
    	return delegate.add((int)l);
    }

    @Override
    public void clear() {
    	delegate.clear();
    }

    @Override
    public boolean remove(long l) {
    	return delegate.remove((int)l);
    }

    @Override
    public LongCursor cursor() {
    	final IntCursor iterator = delegate.cursor();
    	return new LongCursor() {
    		public boolean hasNext() {
    			return iterator.hasNext();
    		}
    		public long next() {
    			return iterator.next();
    		}
    		public void remove() {
    			iterator.remove();
    		}
    	};
    }

    @Override
    public boolean contains(long l) {
    	return delegate.contains((int)l);
    }

    @Override
    public int size() {
    	return delegate.size();
    }

    public void trim() {
    	delegate.trim();
    }

}
