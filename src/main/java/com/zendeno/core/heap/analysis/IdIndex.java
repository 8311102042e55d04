/*
 * Collects reference pairs while the heap loads and turns them into per-object referrer lists
 * stored compactly, which it can save to and load from referrers.dat. addReference only appends,
 * and build must run once after the last add; it sorts the pairs by target with a counting sort
 * and drops the raw pairs. The filter must be set before build, since build is where it applies.
 * readIds and countRefs answer from starts and referrers, so before build or a load every object
 * has no referrers.
 */
package com.zendeno.core.heap.analysis;

import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.util.collection.LongCursor;
import com.zendeno.core.util.collection.set.LongSet;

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
 * The referrers of each object: the table indexes of the objects that refer to it, and NO_REF for
 * a GC root that holds it. References are collected while the heap loads and sorted by target in
 * build(); referrers in the filter set are left out there.
 * <p>
 * referrers.dat in the analysis directory: int n, then n + 1 × int start, then start[n] × int
 * referrer. The constructor reads it when it is there.
 */
public class IdIndex {
    private final File file;
    /**
     * Parallel arrays of pending pairs, doubled when full; build sets both to null.
     */
    private int[] from = new int[1024];
    private int[] to = new int[1024];
    private int count;
    private LongSet filter;
    /**
     * Start with one entry and no referrers, so queries before build or a load answer empty.
     */
    private int[] starts = new int[1];
    private int[] referrers = new int[0];

    public IdIndex(HeapSnapshot heap) throws IOException {
        file = heap.getAnalysisDir() == null ? null : new File(heap.getAnalysisDir(), "referrers.dat");
        if (file != null && file.isFile()) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                // The file stores n, then n + 1 starts, then starts[n] referrers.
                starts = new int[in.readInt() + 1];
                for (int i = 0; i < starts.length; i++) {
                    starts[i] = in.readInt();
                }
                referrers = new int[starts[starts.length - 1]];
                for (int i = 0; i < referrers.length; i++) {
                    referrers[i] = in.readInt();
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * Duplicates are kept, so one object that refers twice is listed twice; weak is not stored.
     */
    public void addReference(long fromIndex, long toIndex, boolean weak) {
        if (count == from.length) {
            from = Arrays.copyOf(from, count * 2);
            to = Arrays.copyOf(to, count * 2);
        }
        from[count] = (int) fromIndex;
        to[count++] = (int) toIndex;
    }

    public void setFilter(LongSet filter) {
        this.filter = filter;
    }

    /**
     * Sorts the collected references by target.
     */
    public void build() {
        // The table spans up to the largest target seen, so an object never used as a target past
        // that bound simply has no entry.
        int n = 0;
        for (int i = 0; i < count; i++) {
            n = Math.max(n, to[i] + 1);
        }
        starts = new int[n + 1];
        // Filtered referrers are not counted here nor placed below, so both passes must use the
        // same test.
        for (int i = 0; i < count; i++) {
            if (!isFiltered(from[i])) {
                starts[to[i] + 1]++;
            }
        }
        for (int i = 0; i < n; i++) {
            starts[i + 1] += starts[i];
        }
        referrers = new int[starts[n]];
        // next holds each target's current insert position, starting at its start offset.
        int[] next = Arrays.copyOf(starts, n);
        for (int i = 0; i < count; i++) {
            if (!isFiltered(from[i])) {
                referrers[next[to[i]]++] = from[i];
            }
        }
        // Adding references after build no longer works, as these arrays are gone.
        from = null;
        to = null;
    }

    /**
     * NO_REF is never filtered, so root markers survive any filter.
     */
    private boolean isFiltered(int referrer) {
        return filter != null && referrer != HeapSnapshot.NO_REF && filter.contains(referrer);
    }

    /**
     * The referrers of an object; NO_REF among them only withTasks.
     */
    public LongCursor readIds(long index, final boolean withTasks) {
        // An index past the table gives an empty cursor with start and end both 0.
        final int end = index + 1 < starts.length ? starts[(int) index + 1] : 0;
        final int start = index + 1 < starts.length ? starts[(int) index] : 0;
        return new LongCursor() {
            int pos = skip(start);

            private int skip(int p) {
                // Without withTasks, NO_REF entries are stepped over, both at the first position
                // and after each next.
                while (!withTasks && p < end && referrers[p] == HeapSnapshot.NO_REF) {
                    p++;
                }
                return p;
            }

            public boolean hasNext() {
                return pos < end;
            }

            public long next() {
                long value = referrers[pos];
                pos = skip(pos + 1);
                return value;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * The number of referrers of an object, NO_REF included.
     */
    public int countRefs(long index) {
        // NO_REF counts as a referrer here, unlike readIds without withTasks.
        return index + 1 < starts.length ? starts[(int) index + 1] - starts[(int) index] : 0;
    }

    /**
     * Without an analysis directory nothing is written.
     */
    public void save() throws IOException {
        if (file == null) {
            return;
        }
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // Writes n as starts.length - 1, matching the constructor, which reads n + 1 starts.
            out.writeInt(starts.length - 1);
            for (int start : starts) {
                out.writeInt(start);
            }
            for (int referrer : referrers) {
                out.writeInt(referrer);
            }
        } finally {
            out.close();
        }
    }

    public void close() {
    }
}
