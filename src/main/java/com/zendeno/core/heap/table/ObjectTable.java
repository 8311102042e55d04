/*
 * Assigns dense indexes to object ids and keeps an offset and a size for each index in parallel
 * arrays that grow by doubling. findIndex is the only place new indexes are made: a hash map from
 * id to index + 1 finds known ids, and each new id takes the next index. An Entry is a view of one
 * index into the arrays. save and init write and reread the arrays in index order, so indexes
 * survive a reload.
 */
package com.zendeno.core.heap.table;

import com.zendeno.core.cache.LongLongHashMap;
import com.zendeno.core.heap.HeapSnapshot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The heap's objects by table index: each index stands for an object id of the heap file and has
 * the offset of the object's record in outgoing.dat (0 for none) and its size (shallow, retained
 * after the dominator pass). Indexes are given out in the order ids are first seen; ids that no
 * record defines may take indexes beyond the capacity.
 * <p>
 * map.dat: int count, then count × [long id, long offset, long size].
 */
public class ObjectTable {
    private final int capacity;
    private final File mapFile;
    /**
     * Holds index + 1, because a stored 0 is read as no entry; index 0 is stored as 1.
     */
    private final LongLongHashMap indexOf = new LongLongHashMap();
    private long[] ids;
    private long[] offsets;
    private long[] sizes;
    /**
     * The number of indexes given out so far, which may exceed capacity.
     */
    private int count;

    public ObjectTable(int capacity, int version, int blockSize, int heapFileVersion, File mapDat) {
        this.capacity = capacity;
        this.mapFile = mapDat;
        // At least 16 slots, so the doubling in findIndex never starts from a length of 0.
        ids = new long[Math.max(capacity, 16)];
        offsets = new long[ids.length];
        sizes = new long[ids.length];
    }

    /**
     * A fresh table starts empty; otherwise map.dat is read back.
     */
    public void init(boolean fresh) throws IOException {
        if (fresh || mapFile == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mapFile)));
        try {
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                // createEntry hands out indexes in file order, and save writes in index order, so
                // each id gets back the index it had. An id repeated in the file keeps one index
                // and takes its last offset and size.
                Entry entry = createEntry(in.readLong());
                entry.setOffset(in.readLong());
                entry.setSize(in.readLong());
            }
        } finally {
            in.close();
        }
    }

    public void save() throws IOException {
        if (mapFile == null) {
            return;
        }
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mapFile)));
        try {
            // Writes every index given out, including ids beyond the capacity.
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                out.writeLong(ids[i]);
                out.writeLong(offsets[i]);
                out.writeLong(sizes[i]);
            }
        } finally {
            out.close();
        }
    }

    public void close() {
    }

    /**
     * The table is kept in memory.
     */
    public boolean hasMemory() {
        return true;
    }

    /**
     * The index of an object id, or NONE.
     */
    public int resolveIndex(long id) {
        return findIndex(id, true);
    }

    /**
     * The index of an object id. If the id has none, lookupOnly gives NONE, and otherwise the id
     * gets the next index.
     */
    public int findIndex(long id, boolean lookupOnly) {
        long index = indexOf.get(id);
        if (index != 0) {
            // For example, a stored 5 means index 4.
            return (int) index - 1;
        }
        if (lookupOnly) {
            return HeapSnapshot.NONE;
        }
        // Doubling: with 16 slots, the 17th new id grows all three arrays to 32.
        if (count == ids.length) {
            int length = count * 2;
            ids = Arrays.copyOf(ids, length);
            offsets = Arrays.copyOf(offsets, length);
            sizes = Arrays.copyOf(sizes, length);
        }
        ids[count] = id;
        // The pre-increment stores index + 1, so the first id gets index 0 and is stored as 1.
        indexOf.put(id, ++count);
        return count - 1;
    }

    public Entry createEntry(long id) {
        return new Entry(findIndex(id, false));
    }

    public Entry getEntry(int index) {
        return new Entry(index);
    }

    /**
     * The number of objects the table was made for.
     */
    public int size() {
        // Returns the capacity passed in, not count, so ids added past it are not reflected here.
        return capacity;
    }

    /**
     * Reads the outer arrays on every call, so an Entry stays valid after findIndex replaces those
     * arrays while growing.
     */
    public class Entry {
        private final int index;

        Entry(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public long getOffset() {
            return offsets[index];
        }

        public void setOffset(long offset) {
            offsets[index] = offset;
        }

        public long getSize() {
            return sizes[index];
        }

        public void setSize(long size) {
            sizes[index] = size;
        }
    }
}
