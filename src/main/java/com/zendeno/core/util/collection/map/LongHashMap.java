/*
 * A long-keyed open-addressing map whose keys, values and slot states sit in three parallel arrays
 * of equal length. find and insert both probe linearly from start(key), and put decides before
 * each new insert whether to grow or just rebuild at the same size. remove only marks a slot as
 * REMOVED, which keeps probe chains unbroken. The cursor walks the slot arrays directly, so its
 * remove needs no rehash and does not disturb the walk.
 */
package com.zendeno.core.util.collection.map;

import com.zendeno.core.util.collection.hash.HashStrategy;
import com.zendeno.core.util.collection.set.LongHashSet;
import com.zendeno.core.util.collection.set.LongSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A hash map with primitive long keys, in an open-addressing table with linear probing. Removed
 * entries leave a marker until the next rehash, so a cursor can remove while it walks the table.
 */
public class LongHashMap<V> extends AbstractLongMap<V> {

	/**
	 * Slot states: a FREE slot ends a probe, while a REMOVED slot is skipped by lookups but may be
	 * reused by insert.
	 */
	private static final byte FREE = 0;
	private static final byte FULL = 1;
	private static final byte REMOVED = 2;

	private final HashStrategy strategy;
	/**
	 * Added to the length when growing; with 0, as the shorter constructors pass, growth is plain
	 * doubling.
	 */
	private final int increment;
	private final double loadFactor;

	private long[] keys;
	private Object[] values;
	private byte[] states;

	/**
	 * Number of FULL slots, which is what size() reports.
	 */
	private int size;

	/**
	 * slots that are not free: the entries and the markers of removed entries
	 */
	private int used;


	public LongHashMap() {
		this(16);
	}


	public LongHashMap(int capacity) {
		this(HashStrategy.DEFAULT, 0, 0.75, capacity);
	}


	/**
	 * @param increment the least number of slots the table grows by
	 * @param loadFactor share of the slots that may be used before the table is rehashed
	 * @param capacity initial number of slots
	 */
	public LongHashMap(HashStrategy strategy, int increment, double loadFactor, int capacity) {
		this.strategy = strategy;
		this.increment = increment;
		this.loadFactor = loadFactor;
		allocate(capacity);
	}


	/**
	 * Replaces all three arrays and resets both counters; rehash depends on this reset before it
	 * re-inserts entries.
	 */
	private void allocate(int capacity) {
		// Two slots is the least that lets put keep one slot free.
		capacity = Math.max(capacity, 2);
		keys = new long[capacity];
		values = new Object[capacity];
		states = new byte[capacity];
		size = 0;
		used = 0;
	}


	private int start(long key) {
		// Masking the sign bit keeps the remainder non-negative, so a negative hash still gives a
		// slot from 0 to length-1.
		return (strategy.hash(key)&0x7FFFFFFF)%keys.length;
	}


	/**
	 * @return the slot of the key, or -1
	 */
	private int find(long key) {
		// A REMOVED slot does not stop the probe, because the key may have been placed past it
		// before the removal; only a FREE slot proves the key is absent.
		for (int i = start(key); states[i]!=FREE; i = (i+1)%keys.length) {
			if (states[i]==FULL && keys[i]==key)
				return i;
		}
		return -1;
	}


	/**
	 * No check for duplicates is made here: put calls find first, and rehash re-inserts keys that
	 * were already distinct.
	 */
	private void insert(long key, Object value) {
		int i = start(key);
		while (states[i]==FULL)
			i = (i+1)%keys.length;
		// Reusing a REMOVED slot leaves used unchanged, since that slot was already counted.
		if (states[i]==FREE)
			used++;
		states[i] = FULL;
		keys[i] = key;
		values[i] = value;
		size++;
	}


	private void rehash(int capacity) {
		long[] oldKeys = keys;
		Object[] oldValues = values;
		byte[] oldStates = states;
		allocate(capacity);
		// Only FULL slots are copied, so every removal marker disappears and used drops back to
		// size.
		for (int i=0; i<oldStates.length; i++) {
			if (oldStates[i]==FULL)
				insert(oldKeys[i], oldValues[i]);
		}
	}


	@SuppressWarnings("unchecked")
	public V get(long key) {
		int i = find(key);
		return i<0 ? null : (V)values[i];
	}


	@SuppressWarnings("unchecked")
	public V put(long key, V value) {
		int i = find(key);
		if (i>=0) {
			V old = (V)values[i];
			values[i] = value;
			return old;
		}
		// one slot always stays free, so that a probe ends
		if (used+1>keys.length*loadFactor || used+2>keys.length) {
			// grow when the entries fill half the limit, otherwise only drop the removal markers
			boolean grow = size+1>keys.length*loadFactor/2 || size+2>keys.length/2;
			// Example with 16 slots and load factor 0.75: the rebuild starts when used reaches 12.
			// With size 6 or more, size+1>6 holds and the table grows to max(32, 16+increment).
			// With size 5 or less it is rebuilt at 16, which frees the marked slots.
			rehash(grow ? Math.max(keys.length*2, keys.length+increment) : keys.length);
		}
		insert(key, value);
		return null;
	}


	@SuppressWarnings("unchecked")
	public V remove(long key) {
		int i = find(key);
		if (i<0)
			return null;
		V old = (V)values[i];
		// The key is not zeroed, but the REMOVED state means find never matches it.
		removeSlot(i);
		return old;
	}


	private void removeSlot(int i) {
		// The slot is marked rather than freed, so keys probed past it stay reachable; used is not
		// lowered until a rehash.
		states[i] = REMOVED;
		values[i] = null;
		size--;
	}


	public boolean containsKey(long key) {
		return find(key)>=0;
	}


	public boolean containsValue(Object value) {
		// Linear scan over every slot, comparing with Objects.equals so that a null value can be
		// matched.
		for (int i=0; i<states.length; i++) {
			if (states[i]==FULL && Objects.equals(values[i], value))
				return true;
		}
		return false;
	}


	public int size() {
		return size;
	}


	public void clear() {
		// The capacity is kept and only the contents are reset; keys are not cleared because FREE
		// slots are never read.
		Arrays.fill(states, FREE);
		Arrays.fill(values, null);
		size = 0;
		used = 0;
	}


	/**
	 * Shrinks the table to the least size that holds the entries.
	 */
	public void trim() {
		// Example: 9 entries at load factor 0.75 give 12+2 = 14 slots, leaving room below the
		// threshold.
		rehash((int)(size/loadFactor)+2);
	}


	/**
	 * @return a copy of the keys
	 */
	public LongSet keySet() {
		// The new set is sized from the entry count so it does not rehash while being filled.
		LongHashSet set = new LongHashSet((int)(size/loadFactor)+2);
		for (int i=0; i<states.length; i++) {
			if (states[i]==FULL)
				set.add(keys[i]);
		}
		return set;
	}


	/**
	 * @return a copy of the values
	 */
	@SuppressWarnings("unchecked")
	public Collection<V> values() {
		Collection<V> result = new ArrayList<>(size);
		for (int i=0; i<states.length; i++) {
			if (states[i]==FULL)
				result.add((V)values[i]);
		}
		return result;
	}


	public LongMapCursor<V> cursor() {
		return new LongMapCursor<V>() {
			// next is always the next FULL slot, or states.length when there is none, which is the
			// test hasNext makes.
			int next = skip(0);
			// -1 until the first advance, so a read or removal before it throws.
			int current = -1;

			public boolean hasNext() {
				return next<states.length;
			}

			public void advance() {
				// Checked here because skip has already moved next past the last entry.
				if (next>=states.length)
					throw new NoSuchElementException();
				current = next;
				next = skip(next+1);
			}

			public long key() {
				return keys[entry()];
			}

			@SuppressWarnings("unchecked")
			public V value() {
				return (V)values[entry()];
			}

			public void remove() {
				removeSlot(entry());
			}

			private int entry() {
				// Also throws after remove() on the same entry, because its slot is then REMOVED
				// and no longer FULL.
				if (current<0 || states[current]!=FULL)
					throw new IllegalStateException();
				return current;
			}
		};
	}


	private int skip(int i) {
		// Returns the first FULL index at or after i, or states.length.
		while (i<states.length && states[i]!=FULL)
			i++;
		return i;
	}
}
