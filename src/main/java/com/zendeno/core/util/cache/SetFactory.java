package com.zendeno.core.util.cache;

import com.zendeno.core.cache.LongListFactory;
import com.zendeno.core.util.collection.list.LongList;
import com.zendeno.core.util.collection.set.LongHashSet;
import com.zendeno.core.util.collection.set.LongSet;

/**
 * Sets and lists of table indexes or ids, by value size: 4 bytes holds a table index, 8 an id.
 */
public class SetFactory {
    public static LongSet createSet(int valueSize) {
        return valueSize == 4 ? new com.zendeno.core.cache.LongHashSet() : new LongHashSet(16);
    }

    public static LongList createIntList(int valueSize) {
        return LongListFactory.createMemoryList(valueSize);
    }
}
