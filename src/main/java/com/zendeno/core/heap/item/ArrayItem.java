package com.zendeno.core.heap.item;

import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.RawRecord;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.RecordType;
import com.zendeno.core.util.collection.map.LongMap;

/**
 * An array: an object array (its class is the array class) or a primitive array (no class). Its
 * length, and for an object array its elements' ids, when known.
 */
public class ArrayItem extends HeapItem {
    private int length = -1;
    private long[] elements;

    public ArrayItem(long id, HeapClass heapClass, long classId, RecordType type, long offset, int length,
            long[] elements) {
        super(id, classId, heapClass, type, offset);
        this.length = length;
        this.elements = elements;
    }

    public ArrayItem(LongMap<HeapClass> classMap, RawRecord record, boolean eager) {
        super(record.getPosition(), record.getClassId(),
                record.getClassId() == 0 ? null : classMap.get(record.getClassId()), record.getType(),
                record.getOffset());
        index = (int) record.getId();
        size = record.getSize();
    }

    public ArrayItem(LongMap<HeapClass> classMap, RawRecord record, HeapSnapshot heap) {
        this(classMap, record, true);
    }

    /**
     * The number of elements, or -1 while it is not read.
     */
    public int getLength() {
        return length;
    }

    /**
     * The elements' ids of an object array, or null.
     */
    public long[] getElements() {
        return elements;
    }
}
