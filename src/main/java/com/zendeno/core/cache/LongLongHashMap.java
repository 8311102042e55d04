/*
 * A chained hash map from long keys to long values, built on an Entry array whose buckets are
 * singly linked lists. Every lookup takes hashOf(key), masks it to non-negative and reduces it
 * modulo the table length to pick a bucket. put grows the table to 2n+1 buckets once size reaches
 * threshold. modCount is bumped on structural changes and checked by the shared HashIterator,
 * which serves the key, value and entry views. Static accessors let the anonymous views and the
 * iterator reach private fields.
 */
package com.zendeno.core.cache;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A hash map with primitive long keys and values.
 */
public class LongLongHashMap {
	/**
	 * The hash table data.
	 */
	private transient Entry table[];

	/**
	 * The total number of mappings in the hash table.
	 */
	private transient int size;

	/**
	 * The table is rehashed when its size exceeds this threshold.  (The
	 * value of this field is (int)(capacity * loadFactor).)
	 */
	private int threshold;

	/**
	 * The load factor for the hash table.
	 */
	private float loadFactor;

	/**
	 * The number of times this map has been <i>structurally modified.</i>
	 * Structural modifications are those that change the number of mappings in
	 * the map or otherwise modify its internal structure (e.g.,
	 * rehash).  This field is used to make iterators on Collection-views of
	 * the map fail-fast.  (See ConcurrentModificationException).
	 */
	private transient int modCount = 0;

	/**
	 * The set view of keys.
	 */
	private transient Set keys = null;

	/**
	 * The set view of entries.
	 */
	private transient Set entries = null;

	/**
	 * The collection view of the values contained in this map.
	 */
	private transient Collection values = null;

	/**
	 * Selects what HashIterator.next returns: a boxed key, a boxed value or the Entry itself.
	 */
	private final static int KEYS = 0;
	private final static int VALUES = 1;
	private final static int ENTRIES = 2;

	/**
	 * Shared by every view and returned instead of a HashIterator when the map is empty.
	 */
	private static EmptyIterator EMPTY_ITERATOR = new EmptyIterator();



	public LongLongHashMap(int initialCapacity, float loadFactor) {
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Initial Capacity: "+
												 initialCapacity);
		if (loadFactor <= 0 || Float.isNaN(loadFactor))
			throw new IllegalArgumentException("Illegal Load factor: "+
												 loadFactor);
		// A zero capacity becomes 1 so the modulo in bucket lookup never divides by zero.
		// threshold is capacity times load factor, rounded down.
		if (initialCapacity == 0)
			initialCapacity = 1;
		this.loadFactor = loadFactor;
		table = new Entry[initialCapacity];
		threshold = (int)(initialCapacity * loadFactor);
	}


	public LongLongHashMap(int initialCapacity) {
		this(initialCapacity, 0.75f);
	}


	public LongLongHashMap() {
		// The defaults give 11 buckets and a threshold of 8, since 11 * 0.75 = 8.25.
		this(11, 0.75f);
	}


	public int size() {
		return size;
	}


	public boolean isEmpty() {
		return size==0;
	}


	/**
	 * Values are not hashed, so this scans every bucket and chain.
	 */
	public boolean containsValue(long value) {
		Entry tab[] = table;
		for (int i=tab.length; i-->0; ) {
			for (Entry e=tab[i]; e!=null; e=e.next) {
				if (value==e.value) return true;
			}
		}
		return false;
	}


	public boolean containsKey(long key) {
		Entry tab[] = table;

		final int hash = hashOf(key);
		// Clearing the sign bit keeps the index non-negative: a hash of -5 becomes 2147483643,
		// which lands in bucket 8 of 11.
		final int index = (hash&0x7FFFFFFF)%tab.length;
		for (Entry e=tab[index]; e!=null; e=e.next) {
			// The cached hash is compared first as a cheap filter before the key itself.
			if ((e.hash==hash) && (key==e.key)) return true;
		}
		return false;
	}


	public long get(long key) {
		Entry tab[] = table;

		final int hash = hashOf(key);

		int index = (hash&0x7FFFFFFF)%tab.length;
		for (Entry e=tab[index]; e!=null; e=e.next) {
			if ((e.hash==hash) && (key==e.key)) return e.value;
		}
		// A missing key yields 0, the same as a key mapped to 0; containsKey tells the two apart.
		return 0;
	}


	private void rehash() {
		int oldCapacity = table.length;
		Entry oldTable[] = table;

		// Capacity grows to 2n+1, so 11 buckets become 23 with a threshold of 17.
		int newCapacity = oldCapacity*2+1;
		Entry newTable[] = new Entry[newCapacity];
		Entry e = null;
		Entry old;

		modCount++;
		threshold = (int)(newCapacity * loadFactor);
		table = newTable;

		// Each node is relinked at the head of its new bucket using its cached hash, so no Entry
		// is allocated and chain order may reverse.
		for (int i=oldCapacity; i-->0; ) {
			for (old = oldTable[i]; old!=null; ) {
				e = old;
				old = old.next;

				int index = (e.hash&0x7FFFFFFF)%newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
		}
	}


	public long put(long key, long value) {
		Entry tab[] = table;

		final int hash = hashOf(key);
		int index = (hash&0x7FFFFFFF)%tab.length;
		// Replacing the value of an existing key is not a structural change, so modCount stays the
		// same and live iterators keep working.
		for (Entry e=tab[index]; e!=null; e=e.next) {
			if ((e.hash==hash) && (key==e.key)) {
				long old = e.value;
				e.value = value;
				return old;
			}
		}

		modCount++;
		// The check runs before insertion. With 11 buckets and threshold 8, the ninth new key
		// triggers a rehash, and the bucket index is then recomputed for the larger table.
		if (size>=threshold) {
			// Rehash the table if the threshold is exceeded
			rehash();

			tab = table;
			index = (hash&0x7FFFFFFF)%tab.length;
		}

		// Creates the new entry.
		tab[index] = new Entry(hash, key, value, tab[index]);
		size++;
		// Returns 0 for a newly added key, just as get does for a missing one.
		return 0;
	}


	public long remove(long key) {
		Entry tab[] = this.table;

		final int hash = hashOf(key);
		int index = (hash&0x7FFFFFFF)%tab.length;
		Entry e = tab[index];
		// prev trails e so a match can be unlinked from the middle of a chain as well as from the
		// bucket head.
		for (Entry prev = null; e!=null; prev = e, e = e.next) {
			if ((e.hash==hash) && (key==e.key)) {
				modCount++;
				if (prev!=null)
					prev.next = e.next;
				else
					tab[index] = e.next;

				size--;
				long oldValue = e.value;
				// The removed Entry's value is zeroed, and an Entry obtained earlier through
				// entrySet will show that 0.
				e.value = 0;
				return oldValue;
			}
		}
		return 0;
	}


	public void clear() {
		Entry tab[] = table;
		modCount++;
		// The table keeps its current length; only the buckets are emptied.
		for (int index = tab.length; --index>=0; )
			tab[index] = null;
		size = 0;
	}


	/**
	 * Returns a {@link Set} view of the keys contained in this map.
	 * add and addAll are not implemented.
	 */
	public Set keySet() {
		if (keys==null) {
			keys = new AbstractSet() {
				public Iterator iterator() {
					return createIterator(LongLongHashMap.this, KEYS);
				}
				public int size() {
					return sizeOf(LongLongHashMap.this);
				}
				public boolean contains(Object o) {
					// Only Long arguments are handled; any other type raises
					// UnsupportedOperationException rather than returning false.
					if (o instanceof Long) return containsKey((Long)o);
					throw new UnsupportedOperationException();
				}
				public boolean remove(Object o) {
					if (o instanceof Long) {
						// The map's remove returns 0 both for a missing key and for a key mapped
						// to 0, so success is detected by comparing size before and after.
						int oldSize = sizeOf(LongLongHashMap.this);
						LongLongHashMap.this.remove((Long)o);
						return sizeOf(LongLongHashMap.this) != oldSize;
					}
					throw new UnsupportedOperationException();
				}
				public void clear() {
					LongLongHashMap.this.clear();
				}
			};
		}
		return keys;
	}


	/**
	 * Returns a {@link Collection} view of the values contained in this map.
	 */
	public Collection values() {
		if (values==null) {
			values = new AbstractCollection() {
				public Iterator iterator() {
					return createIterator(LongLongHashMap.this, VALUES);
				}

				public int size() {
					return sizeOf(LongLongHashMap.this);
				}

				// This is an overload taking a primitive long. contains(Object) remains
				// AbstractCollection's version, which iterates and compares boxed Longs.
				public boolean contains(long v) {
					return containsValue(v);
				}

				public void clear() {
					LongLongHashMap.this.clear();
				}
			};
		}
		return values;
	}


	/**
	 * Returns a collection view of the mappings contained in this map.  Each
	 * element in the returned collection is a <tt>LongLongHashMap.Entry</tt>.
	 * The <tt>Collection</tt> is backed by the map, so changes to
	 * the map are reflected in the <tt>Collection</tt>, and vice-versa.
	 * The <tt>Collection</tt> supports element removal, which removes the
	 * corresponding mapping from this map, via the <tt>Iterator.remove</tt>,
	 * <tt>Collection.remove</tt>, <tt>removeAll</tt>, <tt>retainAll</tt> and
	 * <tt>clear</tt> operations.  It does not support the <i>add</i> or <i>addAll</i>
	 * operations.
	 */
	public Set entrySet() {
		if (entries==null)
			entries = new AbstractSet() {
				public Iterator iterator() {
					return createIterator(LongLongHashMap.this, ENTRIES);
				}
				public boolean contains(Object o) {
					// An entry counts as contained only if a chained Entry equals it by key and
					// value; the same key with another value is not contained.
					if (!(o instanceof LongLongHashMap.Entry)) return false;
					Entry entry = (Entry)o;
					long key = entry.getKey();

					Entry[] tab = tableOf(LongLongHashMap.this);
					final int hash = hashOf(key);
					final int index = (hash&0x7FFFFFFF) % tab.length;

					for (Entry e=tab[index]; e!=null; e = e.next)
						if ((e.hash==hash) && e.equals(entry)) return true;
					return false;
				}
				public boolean remove(Object o) {
					if (!(o instanceof LongLongHashMap.Entry)) return false;
					Entry entry = (Entry)o;
					long key = entry.getKey();

					Entry[] tab = tableOf(LongLongHashMap.this);
					final int hash = hashOf(key);
					final int index = (hash&0x7FFFFFFF) % tab.length;

					Entry e=tab[index];
					for (Entry prev = null; e!=null; prev = e, e=e.next) {
						if ((e.hash==hash) && e.equals(entry)) {
							// Mirrors the map's remove, including the modCount bump that makes
							// other iterators fail.
							incrementModCount(LongLongHashMap.this);
							if (prev!=null)
								prev.next = e.next;
							else
								tab[index] = e.next;

							decrementSize(LongLongHashMap.this);
							e.value = 0;
							return true;
						}
					}
					return false;
				}
				public int size() {
					return sizeOf(LongLongHashMap.this);
				}
				public void clear() {
					LongLongHashMap.this.clear();
				}
			};
		return entries;
	}


	private Iterator newIterator(int type) {
		// An empty map gets the shared stateless iterator instead of a newly allocated
		// HashIterator.
		return (size==0) ? EMPTY_ITERATOR : new HashIterator(type);
	}


	/**
	 * Returns the allocated size of the internal hash table.
	 */
	int capacity() {
		return table.length;
	}


	/**
	 * Returns the load factor.
	 */
	float getLoadFactor() {
		return loadFactor;
	}


	private static class EmptyIterator implements Iterator {
		EmptyIterator() {
			super();
		}
		public boolean hasNext() {
			return false;
		}
		public Object next() {
			throw new NoSuchElementException();
		}
		public void remove() {
			throw new IllegalStateException();
		}
	}


	/**
	 * Walks buckets from the last index down to 0 and follows each chain. next holds the pending
	 * entry, and index holds the next bucket still to scan.
	 */
	private class HashIterator implements Iterator {
		final LongLongHashMap outer = LongLongHashMap.this;

		Entry[] table;
		int index;
		Entry next;
		Entry lastReturned;
		int type;

		/**
		 * The modCount value that the iterator believes that the backing
		 * map should have.  If this expectation is violated, the iterator
		 * has detected concurrent modification.
		 */
		private int expectedModCount;

		HashIterator(int type) {
			table = tableOf(outer);
			index = table.length;
			next = null;
			lastReturned = null;
			// Captured once; next and remove compare it with the map's modCount to detect
			// structural changes made outside this iterator.
			expectedModCount = modCountOf(outer);
			this.type = type;
		}

		public boolean hasNext() {
			Entry e = next;
			int i = index;
			Entry t[] = table;
			// hasNext only advances to the next non-empty bucket and caches the result in next and
			// index; it performs no modification check.
			for (; e==null && i>0; )
				e = t[--i];
			next = e;
			index = i;
			return e!=null;
		}

		public Object next() {
			if (modCountOf(outer) != expectedModCount)
				throw new ConcurrentModificationException();
			Entry e = next;
			int i = index;
			Entry t[] = table;
			for (; e==null && i>0; )
				e = t[--i];
			next = e;
			index = i;
			if (e!=null) {
				// lastReturned is kept for remove, and next moves along the chain so the following
				// call continues in the same bucket.
				Entry ret = lastReturned = next;
				next = ret.next;
				if (type==LongLongHashMap.KEYS) return new Long(ret.key);
				if (type==LongLongHashMap.VALUES) return new Long(ret.value);
				return ret;
			}
			throw new NoSuchElementException();
		}

		public void remove() {
			if (lastReturned==null) throw new IllegalStateException();
			if (modCountOf(outer) != expectedModCount) throw new ConcurrentModificationException();

			Entry[] tab = tableOf(outer);
			final int hash = lastReturned.hash;
			// The bucket is recomputed from the current table and the entry is found by identity.
			// If it is no longer there, a ConcurrentModificationException follows.
			final int index = (hash&0x7FFFFFFF) % tab.length;

			Entry e=tab[index];
			for (Entry prev = null; e!=null; prev = e, e=e.next) {
				if (e==lastReturned) {
					incrementModCount(outer);
					// Raising expectedModCount together with the map's count lets this iterator
					// continue after its own removal while other iterators fail.
					expectedModCount++;

					if (prev==null)
						tab[index] = e.next;
					else
						prev.next = e.next;

					decrementSize(outer);
					// Clearing lastReturned makes a second remove without an intervening next
					// throw IllegalStateException.
					lastReturned = null;
					return;
				}
			}
			throw new ConcurrentModificationException();
		}
	}


	public static class Entry {
		/**
		 * Cached hashOf(key), reused by rehash and by iterator removal without recomputing it.
		 */
		int hash;
		long key;
		long value;
		Entry next;

		Entry(int hash, long key, long value, Entry next) {
			this.hash = hash;
			this.key = key;
			this.value = value;
			this.next = next;
		}

		protected Object clone() {
			// Copies the rest of the chain recursively, so the clone shares no nodes with the
			// original.
			return new Entry(hash, key, value, (next==null ? null : (Entry)next.clone()));
		}

		/**
		 * Get the key.
		 */
		public long getKey() {
			return key;
		}

		/**
		 * Get the value.
		 */
		public long getValue() {
			return value;
		}

		/**
		 * Set the value.
		 */
		public long setValue(long value) {
			long oldValue = this.value;
			this.value = value;
			return oldValue;
		}

		/**
		 * Equality operation.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof Entry)) return false;
			Entry e = (Entry)o;
			// Equality ignores the chain link and the cached hash and compares only key and value.
			return key==e.getKey() && value==e.getValue();
		}

		/**
		 * Calculate hash code.
		 */
		public int hashCode() {
			// Combines the key's cached hash with the value's folded hash. This stays consistent
			// with equals because both depend only on key and value.
			return hash ^ hashOf(value);
		}

		public String toString() {
			return key+"="+value;
		}

	}


	private static int spreadHash(long key) {
		// Folds the high 32 bits into the low 32 with an arithmetic shift: key 4294967298 (2^32+2)
		// hashes to 3, and -1 hashes to 0.
		return (int)(key ^ (key >> 32));
	}


	/**
	 * These static accessors let the anonymous views and HashIterator reach private members of a
	 * given map.
	 */
	static Iterator createIterator(LongLongHashMap o, int type) {
		return o.newIterator(type);
	}


	static int sizeOf(LongLongHashMap o) {
		return o.size;
	}


	static Entry[] tableOf(LongLongHashMap o) {
		return o.table;
	}


	static int hashOf(long key) {
        return spreadHash(key);
	}


	static int incrementModCount(LongLongHashMap o) {
		return o.modCount++;
	}


	static int decrementSize(LongLongHashMap o) {
		return o.size--;
	}


	static int modCountOf(LongLongHashMap o) {
		return o.modCount;
	}

}
