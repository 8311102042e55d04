/*
 * Reads one record's header back from outgoing.dat and writes it there. readFrom looks up where
 * the header starts from the heap's index entry, then reads the fields in the order writeTo wrote
 * them, resolving the class id through the class map. The width of the first field depends on the
 * store's pointer size, and both sides must use the same store for the header to line up.
 */
package com.zendeno.core.heap;

import com.zendeno.core.comm.internal.DataWriter;
import com.zendeno.core.heap.store.SnapshotStore;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.RecordType;

import java.io.IOException;

/**
 * A record as outgoing.dat keeps it, ahead of its reference list:
 * [offset of the record in the heap file: a long, or an int when the heap's ids are 4 bytes]
 * [byte RecordType ordinal][long class id (0 for none)][int shallow size][long position].
 * Its id is its table index.
 */
public class RawRecord implements HeapRecord {
    private int id;
    private long offset;
    private RecordType type;
    private long classId;
    private HeapClass heapClass;
    private int size;
    private long position;

    public void readFrom(HeapSnapshot heap, SnapshotStore store, int idx) throws IOException {
        // Seeks to the table index's own entry, so readFrom can be called for indexes in any
        // order, reusing one RawRecord.
        store.seek(heap.getIndexEntry(idx).getOffset());
        // A 4-byte offset is masked to stay unsigned: a stored int of -1 reads back as 4294967295,
        // not -1.
        offset = heap.getStore().getPointerSize() == 8 ? store.readLong() : store.readInt() & 0xFFFFFFFFL;
        // The type byte is taken as an ordinal; a byte outside RecordType's range throws instead
        // of returning a record.
        type = RecordType.values()[store.readByte()];
        classId = store.readLong();
        size = store.readInt();
        position = store.readLong();
        // Class id 0 leaves heapClass null, which ObjectIndex.add then counts under the type's
        // special class; an id missing from the class map also gives null.
        heapClass = classId == 0 ? null : heap.getClassMap().get(classId);
        // The id is the table index passed in, not anything read from the store.
        id = idx;
    }

    public static void writeTo(HeapItem m, DataWriter out, HeapSnapshot heap, long heapPos) throws IOException {
        if (heap.getStore().getPointerSize() == 8) {
            out.writeLong(heapPos);
        } else {
            // The narrowing cast is undone by readFrom's mask, so offsets up to 2^32 - 1 are read
            // back exactly.
            out.writeInt((int) heapPos);
        }
        out.writeByte(m.getType().ordinal());
        out.writeLong(m.getClassId());
        out.writeInt(m.getSize());
        out.writeLong(m.getPosition());
    }

    public long getId() {
        return id;
    }

    /**
     * Where the record starts in the heap file.
     */
    public long getOffset() {
        return offset;
    }

    public long getClassId() {
        return classId;
    }

    @Override
    public HeapClass getHeapClass() {
        return heapClass;
    }

    @Override
    public RecordType getType() {
        return type;
    }

    @Override
    public long getPosition() {
        return position;
    }

    @Override
    public int getSize() {
        return size;
    }
}
