/*
 * Creates the sets and lists used for table indexes: a LongHashSet for sets, and a list from
 * LongListFactory.createMemoryList for lists.
 */
package com.zendeno.core.util.cache;

import com.zendeno.core.cache.LongHashSet;
import com.zendeno.core.cache.LongListFactory;
import com.zendeno.core.util.collection.list.LongList;
import com.zendeno.core.util.collection.set.LongSet;

/**
 * Sets and lists of table indexes, by value size (4 bytes holds a table index).
 */
public class SetFactory {
    public static LongSet createSet(int valueSize) {
        return new LongHashSet();
    }

    public static LongList createIntList(int valueSize) {
        return LongListFactory.createMemoryList(valueSize);
    }
}
