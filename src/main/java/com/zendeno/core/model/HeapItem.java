/*
 * Models one heap object as a record the store can look up. It keeps its ids, class, record kind
 * and file offset from parsing. It gains its size, table index and store through setters
 * afterwards. clone gives a shallow copy, so the copy shares the same HeapClass and store.
 */
package com.zendeno.core.model;

import com.zendeno.core.heap.HeapRecord;
import com.zendeno.core.heap.store.SnapshotStore;

/**
 * An object of the heap. Its id is the object's id in the heap file, its class id the id of its
 * class (0 for primitive arrays, the described class for a class), its position the agent-side id
 * (here the same id), and its offset where its record starts in the heap file, so that its contents
 * can be read from the store later.
 */
public class HeapItem implements HeapRecord, Cloneable {
    protected long id;
    protected long classId;
    protected HeapClass heapClass;
    protected RecordType type;
    protected long size;
    protected long offset;
    /**
     * -1 marks an item not yet placed in the table; setIndex replaces it.
     */
    protected int index = -1;
    /**
     * Being transient, Java serialization leaves it out, so a deserialized item has a null store
     * until setStore is called.
     */
    protected transient SnapshotStore store;

    public HeapItem(long id, long classId, HeapClass heapClass, RecordType type, long offset) {
        this.id = id;
        this.classId = classId;
        this.heapClass = heapClass;
        this.type = type;
        this.offset = offset;
    }

    public long getId() {
        return id;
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
        return id;
    }

    @Override
    public int getSize() {
        // The size is kept as a long but handed out cast to int.
        return (int) size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStore(SnapshotStore store) {
        this.store = store;
    }

    /**
     * The table index, or -1 while it is not known.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
