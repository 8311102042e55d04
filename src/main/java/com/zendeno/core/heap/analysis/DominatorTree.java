package com.zendeno.core.heap.analysis;

import com.zendeno.core.heap.HeapSnapshot;

import java.io.IOException;

/**
 * Which objects each object immediately dominates.
 */
public class DominatorTree {
    private final HeapSnapshot heap;

    public DominatorTree(HeapSnapshot heap) throws IOException {
        this.heap = heap;
    }

    public int[] getDominated(int index) throws IOException {
        return new int[0];
    }

    public void close() {
    }
}
