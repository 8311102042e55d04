/*
 * Holds one GC root as loaded from the heap and lets it be saved and restored. Its target starts
 * as the heap file's id and is replaced in place by setIndex, so code that casts getTargetId to a
 * table index, as DominatorBuilder does, needs setIndex to have run first. writeTo and the reading
 * constructor use the same field order, so a saved root comes back unchanged.
 */
package com.zendeno.core.heap;

import com.zendeno.core.comm.internal.DataReader;
import com.zendeno.core.comm.internal.DataWriter;
import com.zendeno.core.model.RefKind;

import java.io.IOException;

/**
 * A GC root: the object it holds (its id in the heap file, its table index once setIndex ran), the
 * root's kind and a value (the thread serial number, or the JNI reference's id; 0 when the root
 * has none). Saved as: long target, int kind ordinal, long value.
 */
public class PendingTask {
    private long targetId;
    private final RefKind kind;
    private final long value;

    public PendingTask(RefKind kind, long targetId, long value) {
        this.kind = kind;
        this.targetId = targetId;
        this.value = value;
    }

    /**
     * heap is not used; fields are read in writeTo's order.
     */
    public PendingTask(HeapSnapshot heap, DataReader in) throws IOException {
        targetId = in.readLong();
        // The kind is stored as its ordinal, so reordering RefKind changes which kind a saved root
        // reads back as.
        kind = RefKind.values()[in.readInt()];
        value = in.readLong();
    }

    public void writeTo(DataWriter out, HeapSnapshot heap) throws IOException {
        out.writeLong(targetId);
        out.writeInt(kind.ordinal());
        out.writeLong(value);
    }

    public void setIndex(int index) {
        // Overwrites the heap-file id; after this the original id is no longer kept.
        targetId = index;
    }

    public long getTargetId() {
        return targetId;
    }

    public RefKind getKind() {
        return kind;
    }

    public long getValue() {
        return value;
    }
}
