/*
 * Holds one view: the objects added to it, kept as table indexes, plus running totals updated on
 * each add. The histogram and total are updated inside add, not computed on request, so writeTo
 * and read save and restore them together with the ids. toReferrerList builds a throwaway view
 * from the referrers of this view's objects and returns its histogram. getFieldValues looks only
 * at the first object added. release frees the id list but not the histogram, so counts stay
 * readable afterwards.
 */
package com.zendeno.core.heap;

import com.zendeno.core.cache.LongHashSet;
import com.zendeno.core.comm.internal.DataReader;
import com.zendeno.core.comm.internal.DataWriter;
import com.zendeno.core.heap.item.ArrayItem;
import com.zendeno.core.heap.item.InstanceItem;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.RecordType;
import com.zendeno.core.util.Releasable;
import com.zendeno.core.util.cache.SetFactory;
import com.zendeno.core.util.collection.LongCursor;
import com.zendeno.core.util.collection.list.LongList;
import com.zendeno.core.util.collection.map.LongHashMap;
import com.zendeno.core.util.collection.map.LongMap;
import com.zendeno.core.util.collection.set.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

/**
 * A view of the heap: the table indexes of its objects, in the order they were added, with their
 * count, total shallow size and a histogram by class (counted under the same class as
 * HeapSnapshot.indexObject counts them).
 * <p>
 * Saved as: int id, boolean readOnly, int n, n × int index, int c, c × [long class id, UTF name,
 * int count, long size], long total.
 */
public class ObjectIndex {
    private final int id;
    private final boolean readOnly;
    private final HeapSnapshot heap;
    /**
     * Only ints are stored, so a table index must fit in an int; writeTo relies on that when it
     * casts each one back.
     */
    private final LongList ids = SetFactory.createIntList(HeapSnapshot.BLOCK_SIZE);
    /**
     * Keyed by class id, so records of one class always share one Stats entry.
     */
    private final LongMap<HeapClass.Stats> histogram = new LongHashMap<>();
    private long total;

    private ObjectIndex(int id, boolean readOnly, HeapSnapshot heap) {
        this.id = id;
        this.readOnly = readOnly;
        this.heap = heap;
    }

    public static ObjectIndex create(int id, boolean readOnly, HeapSnapshot heap) {
        return new ObjectIndex(id, readOnly, heap);
    }

    public static ObjectIndex read(DataReader in, boolean readOnly, HeapSnapshot heap) throws IOException {
        // A view saved as read-only stays read-only; the caller's flag can also force it
        // read-only, but it can never clear the saved flag.
        ObjectIndex index = new ObjectIndex(in.readInt(), in.readBoolean() || readOnly, heap);
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            index.ids.add(in.readInt());
        }
        int c = in.readInt();
        for (int i = 0; i < c; i++) {
            HeapClass.Stats stats = new HeapClass.Stats(in.readLong(), in.readUTF());
            // The saved count and size replace the new Stats values, so a restored histogram
            // matches the one written and is not rebuilt from the ids.
            stats.resetCount(in.readInt());
            stats.resetSize(in.readLong());
            index.histogram.put(stats.getClassId(), stats);
        }
        index.total = in.readLong();
        return index;
    }

    /**
     * Writes fields in the exact order read consumes them, so the two methods must change
     * together.
     */
    public void writeTo(DataWriter out) throws IOException {
        out.writeInt(id);
        out.writeBoolean(readOnly);
        out.writeInt(ids.size());
        LongCursor it = ids.cursor();
        while (it.hasNext()) {
            out.writeInt((int) it.next());
        }
        out.writeInt(histogram.size());
        for (HeapClass.Stats stats : histogram.values()) {
            out.writeLong(stats.getClassId());
            out.writeUTF(stats.getName());
            out.writeInt(stats.getInstanceCount());
            out.writeLong(stats.getSize());
        }
        out.writeLong(total);
    }

    /**
     * The record's size goes into total even when no class is found for it, so the histogram sizes
     * can add up to less than total.
     */
    public void add(HeapRecord m, int idx) {
        ids.add(idx);
        total += m.getSize();
        HeapClass klass = m.getHeapClass();
        // A class record, or one with no class, is counted under the special class for its type.
        // For example, a class record of size 40 adds 40 to the special class's Stats, not to the
        // class it describes.
        if (klass == null || m.getType() == RecordType.CLASS) {
            klass = heap.specialClasses.get(m.getType());
        }
        // With no special class for that type, the record is in ids and total but absent from the
        // histogram.
        if (klass != null) {
            HeapClass.Stats stats = histogram.get(klass.getId());
            if (stats == null) {
                stats = new HeapClass.Stats(klass.getId(), klass.getName());
                histogram.put(klass.getId(), stats);
            }
            stats.addSize(m.getSize());
        }
    }

    public LongCursor cursor() {
        return ids.cursor();
    }

    /**
     * Same as getCount.
     */
    public int count() {
        return ids.size();
    }

    public int getCount() {
        return ids.size();
    }

    public int getId() {
        return id;
    }

    /**
     * Copies the ids into a new hash set, so later adds to the view do not change the set.
     */
    public LongSet toIdSet() {
        LongSet set = new LongHashSet();
        LongCursor it = ids.cursor();
        while (it.hasNext()) {
            set.add(it.next());
        }
        return set;
    }

    /**
     * Count and shallow size of the view's objects by class.
     */
    public Collection<HeapClass.Stats> getHistogram() {
        return histogram.values();
    }

    public long getTotal() {
        return total;
    }

    /**
     * The objects that refer to this view's objects, each counted once, by class. total, the
     * number of the heap's objects, sizes the set of those seen.
     */
    public List toReferrerList(int total) throws IOException {
        // A referrer shared by several of the view's objects is counted once. If A and B both have
        // referrer R, R is added once and its size counts once.
        BitSet seen = new BitSet(total);
        // Built as a temporary view with id -1; only its histogram leaves this method.
        ObjectIndex referrers = new ObjectIndex(-1, true, heap);
        LongCursor it = ids.cursor();
        while (it.hasNext()) {
            // Asked with false; DetailBuilder asks with true to get NO_REF for roots.
            LongCursor refs = heap.readRefs(it.next(), false);
            while (refs.hasNext()) {
                int referrer = (int) refs.next();
                if (!seen.get(referrer)) {
                    seen.set(referrer);
                    referrers.add(heap.getObject(referrer), referrer);
                }
            }
        }
        // Frees the temporary id list before returning; the histogram is not part of what release
        // frees, so reading it afterwards still works.
        referrers.release();
        return new ArrayList<>(referrers.getHistogram());
    }

    /**
     * The field values of the view's first object: resolved, its references are table indexes
     * (NONE for null), else the heap file's ids; deep, its super classes' fields are included, else
     * only those its own class declares. An array gives its elements; a class, its resolved dump.
     */
    public HeapItem getFieldValues(boolean resolve, boolean deep) throws IOException {
        // An empty view has no first object and gives null.
        if (ids.size() == 0) {
            return null;
        }
        // Only the first object added is looked at; the rest of the view is ignored.
        HeapItem item = heap.getObjectView((int) ids.get(0));
        if (item instanceof InstanceItem && ((InstanceItem) item).getValues() != null) {
            if (resolve) {
                ((InstanceItem) item).resolve(heap);
            }
            if (!deep) {
                ((InstanceItem) item).keepDeclared(heap.getClassMap());
            }
        } else if (item instanceof ArrayItem && resolve) {
            ((ArrayItem) item).resolve(heap);
        }
        return item;
    }

    /**
     * Only the id list is released, and only when its implementation supports it.
     */
    public void release() {
        if (ids instanceof Releasable) {
            ((Releasable) ids).release();
        }
    }

    public void close() {
        release();
    }
}
