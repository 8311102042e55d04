/*
 * Answers which objects each object immediately dominates, from the array DominatorBuilder
 * computes. The array either comes straight from DominatorBuilder or is read from dominator.dat,
 * then index turns it into a compact children list. Each object's children lie together, in
 * ascending order, in one children array. NONE is mapped to an extra slot n so the tops are kept
 * there.
 */
package com.zendeno.core.heap.analysis;

import com.zendeno.core.heap.HeapSnapshot;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Which objects each object immediately dominates. The objects that no object dominates (the GC
 * roots' own tops) are the children of NONE.
 * <p>
 * dominator.dat in the analysis directory: int n, then n × int immediate dominator (NONE for a
 * top), by table index.
 */
public class DominatorTree {
    /**
     * Package-private so DominatorBuilder writes the same file this class reads.
     */
    static final String FILE_NAME = "dominator.dat";

    /**
     * Compressed form: the children of slot s are children[start[s]] up to start[s+1].
     */
    private int[] start;
    private int[] children;

    /**
     * Needs the analysis directory and dominator.dat to exist; the file must already have been
     * written by DominatorBuilder.
     */
    public DominatorTree(HeapSnapshot heap) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(
                new File(heap.getAnalysisDir(), FILE_NAME))));
        try {
            int[] dominators = new int[in.readInt()];
            for (int i = 0; i < dominators.length; i++) {
                dominators[i] = in.readInt();
            }
            index(dominators);
        } finally {
            in.close();
        }
    }

    DominatorTree(int[] dominators) {
        index(dominators);
    }

    /**
     * Groups the objects by their dominator; the tops are kept in the last slot.
     */
    private void index(int[] dominators) {
        int n = dominators.length;
        // n + 2 entries: one slot per object, one for the tops, and one more end bound.
        start = new int[n + 2];
        for (int dominator : dominators) {
            start[slot(dominator, n) + 1]++;
        }
        for (int i = 0; i <= n; i++) {
            start[i + 1] += start[i];
        }
        children = new int[n];
        // next walks each slot forward; filling in index order leaves every child list sorted.
        int[] next = Arrays.copyOf(start, n + 1);
        for (int i = 0; i < n; i++) {
            children[next[slot(dominators[i], n)]++] = i;
        }
    }

    /**
     * NONE, the dominator of a top, goes to the extra slot n.
     */
    private static int slot(int index, int n) {
        return index == HeapSnapshot.NONE ? n : index;
    }

    /**
     * The objects that the object at this table index immediately dominates; for NONE, the tops.
     */
    public int[] getDominated(int index) throws IOException {
        // Recovers n from the array size, as no other count is kept.
        int n = start.length - 2;
        // Any index below NONE or not less than n gives an empty array rather than failing.
        if (index < HeapSnapshot.NONE || index >= n) {
            return new int[0];
        }
        int slot = slot(index, n);
        return Arrays.copyOfRange(children, start[slot], start[slot + 1]);
    }

    public void close() {
    }
}
