package com.zendeno.core.heap.item;

import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.RawRecord;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.RecordType;
import com.zendeno.core.util.collection.map.LongMap;

/**
 * An instance. Its values, when known, are one long per field of {@link HeapClass#getFields()}:
 * an object's id, or a primitive's bits.
 */
public class InstanceItem extends HeapItem {
    private long[] values;

    public InstanceItem(long id, HeapClass heapClass, long classId, long offset, long[] values) {
        super(id, classId, heapClass, RecordType.INSTANCE, offset);
        this.values = values;
    }

    public InstanceItem(LongMap<HeapClass> classMap, RawRecord record) {
        super(record.getPosition(), record.getClassId(), classMap.get(record.getClassId()), RecordType.INSTANCE,
                record.getOffset());
        index = (int) record.getId();
        size = record.getSize();
    }

    /**
     * Takes the values of the cached item read from the heap file, if there is one.
     */
    public InstanceItem(LongMap<HeapClass> classMap, RawRecord record, HeapSnapshot heap, HeapItem cached) {
        this(classMap, record);
        if (cached instanceof InstanceItem) {
            values = ((InstanceItem) cached).values;
        }
    }

    /**
     * The field values, or null while they are not read.
     */
    public long[] getValues() {
        return values;
    }
}
