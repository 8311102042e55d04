/*
 * Represents one array of the heap. It is built either from values the HPROF reader already
 * parsed, or from a RawRecord, in which case length and contents are read later from the
 * snapshot's store. Every such read goes through seekLength, which jumps to the length field
 * inside the record and returns the old store position so the caller can restore it. resolve later
 * turns element ids into table indexes.
 */
package com.zendeno.core.heap.item;

import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.RawRecord;
import com.zendeno.core.heap.store.SnapshotStore;
import com.zendeno.core.model.FieldType;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.RecordType;
import com.zendeno.core.util.collection.map.LongMap;

import java.io.IOException;

/**
 * An array: an object array (its class is the array class) or a primitive array (no class). Its
 * length, and for an object array its elements' ids, when known. A primitive array's contents are
 * read from the store at its offset, where its heap file record starts ([byte tag][id][int serial]
 * [int length][byte basic type][values]; an object array has its class id in place of the type).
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
        // The item's id takes the record's position and its table index the record's id.
        index = (int) record.getId();
        size = record.getSize();
    }

    /**
     * Reads the length and the elements' ids of an object array from the heap store.
     */
    public ArrayItem(LongMap<HeapClass> classMap, RawRecord record, HeapSnapshot heap) throws IOException {
        this(classMap, record, true);
        SnapshotStore in = heap.getStore();
        // After seekLength the store sits on the length; the next id read is the array class id,
        // skipped, then the element ids follow.
        long position = seekLength(in);
        length = in.readInt();
        in.readId();
        elements = new long[length];
        for (int i = 0; i < length; i++) {
            elements[i] = in.readId();
        }
        // Restores the store's position, so a read in progress elsewhere on the same store is not
        // disturbed.
        in.seek(position);
    }

    private long seekLength(SnapshotStore in) {
        long position = in.getPosition();
        // Skips the tag byte, the id and the 4-byte serial; with 8-byte ids the length is at
        // offset + 13.
        in.seek(offset + 1 + in.getPointerSize() + 4);
        return position;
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

    /**
     * The values of a primitive array (each value's bits), read from its store.
     */
    public long[] readValues() throws IOException {
        long position = seekLength(store);
        long[] values = new long[store.readInt()];
        // After the length comes the basic type byte; its size sets the read width, and 1-, 2- and
        // 4-byte values are sign-extended into the long.
        int size = FieldType.sizeOf(store.readUnsignedByte(), store.getPointerSize());
        for (int i = 0; i < values.length; i++) {
            values[i] = size == 1 ? store.readByte() : size == 2 ? store.readShort() : size == 4 ? store.readInt()
                    : store.readLong();
        }
        store.seek(position);
        return values;
    }

    /**
     * Turns the elements' ids into table indexes (NONE for null or unknown).
     */
    public void resolve(HeapSnapshot heap) {
        // Rewrites the array in place, so afterwards getElements holds table indexes rather than
        // ids; a primitive array, with no elements, is left as is.
        for (int i = 0; elements != null && i < elements.length; i++) {
            elements[i] = heap.getObjectTable().resolveIndex(elements[i]);
        }
    }
}
