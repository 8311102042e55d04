/*
 * Holds one heap class's fixed definition together with two changing parts. The first is the list
 * of its instances' table indexes, which loadInstances builds one index at a time through a
 * BlockCache. The second is a Stats object holding its count and size. writeTo, readFrom and skip
 * share one record layout and must stay in step. readFrom calls close before replacing the list,
 * so a spilled list's file is released and not left behind.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.internal.DataReader;
import com.zendeno.core.comm.internal.DataWriter;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.util.Releasable;
import com.zendeno.core.util.cache.BlockCache;
import com.zendeno.core.util.collection.list.LongList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.retrotranslator.runtime.java.io.Closeable_;

/**
 * A class of the heap, as its class definition gives it: id, name (in Java form, "int[]" for
 * arrays), super class id, instance fields ({@link #getFields()}: its own, then its super classes',
 * in the order an instance's values are stored), static fields and a hidden flag. It also keeps the
 * table indexes of its instances (a list from the {@link BlockCache}) and the statistics of the view
 * last counted.
 * <p>
 * Saved in main.dat as: boolean hasInstances, [the instance list as BlockCache.write gives it],
 * int count, long size.
 */
public class HeapClass {
    private final long id;
    private final String name;
    private final long superId;
    private final boolean hidden;
    private final ArrayList<FieldType> fields;
    private final List<FieldType> staticFields;
    /**
     * Null until loadInstances adds the first index or readFrom finds a saved list.
     */
    private LongList refs;
    private int version;
    private final Stats stats;

    public HeapClass(long id, String name, long superId, boolean hidden, ArrayList<FieldType> fields,
            List<FieldType> staticFields) {
        this.id = id;
        this.name = name;
        this.superId = superId;
        this.hidden = hidden;
        this.fields = fields;
        this.staticFields = staticFields;
        // One Stats object lasts for the class's whole life. getStats hands out this live object,
        // so values loaded by readFrom show through it.
        this.stats = new Stats(id, name);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSuperId() {
        return superId;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The instance fields, super classes' included.
     */
    public ArrayList<FieldType> getFields() {
        return fields;
    }

    /**
     * The static fields.
     */
    public List<FieldType> getFieldTypes() {
        return staticFields;
    }

    /**
     * The table indexes of the instances, or null while none is known.
     */
    public LongList getRefs() {
        return refs;
    }

    public void loadInstances(int index, BlockCache cache) {
        // The list is made on the first call. A class that never gets an instance keeps refs null
        // and writes only the false flag.
        if (refs == null) {
            refs = cache.create();
        }
        refs.add(index);
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Stats getStats() {
        return stats;
    }

    public void writeTo(DataWriter out, HeapSnapshot heap) throws IOException {
        // The flag comes first so readFrom and skip know whether a list follows.
        out.writeBoolean(refs != null);
        if (refs != null) {
            BlockCache.write(refs, out);
        }
        out.writeInt(stats.count);
        out.writeLong(stats.size);
    }

    public void readFrom(DataReader in, HeapSnapshot heap, BlockCache cache) throws IOException {
        // The old list is closed before refs is replaced, so its resources are not left held.
        close();
        refs = in.readBoolean() ? cache.read(in) : null;
        // Count and size are overwritten, not added to.
        stats.count = in.readInt();
        stats.size = in.readLong();
    }

    public static void skip(DataReader in) throws IOException {
        // Reads the same layout as writeTo and discards it, so a reader can pass over a class's
        // record without building a list.
        if (in.readBoolean()) {
            BlockCache.skip(in);
        }
        in.readInt();
        in.readLong();
    }

    /**
     * Closes the instance list and releases it, which deletes a temporary file it spilled to.
     */
    public void close() throws IOException {
        // Both checks run, so a list that is both closeable and releasable is first closed and
        // then released.
        if (refs instanceof Closeable_) {
            ((Closeable_) refs).close();
        }
        if (refs instanceof Releasable) {
            ((Releasable) refs).release();
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Count and shallow size of a class's objects in a view.
     */
    public static class Stats {
        private final long classId;
        private final String name;
        private int count;
        private long size;

        public Stats(long classId, String name) {
            this.classId = classId;
            this.name = name;
        }

        /**
         * Each call counts one object: addSize(16) then addSize(24) gives count 2 and size 40.
         */
        public void addSize(long size) {
            count++;
            this.size += size;
        }

        /**
         * Overwrites the count instead of adding to it.
         */
        public void resetCount(int count) {
            this.count = count;
        }

        public void resetSize(long size) {
            this.size = size;
        }

        public long getClassId() {
            return classId;
        }

        public String getName() {
            return name;
        }

        public int getInstanceCount() {
            return count;
        }

        public long getSize() {
            return size;
        }

        /**
         * A copy that later counting leaves unchanged.
         */
        public Stats toSummary() {
            Stats copy = new Stats(classId, name);
            copy.count = count;
            copy.size = size;
            return copy;
        }

        @Override
        public String toString() {
            return name + ": " + count + " (" + size + " bytes)";
        }
    }
}
