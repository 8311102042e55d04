package com.zendeno.core.heap.analysis;

import com.zendeno.core.heap.HeapSnapshot;

import java.io.IOException;

/**
 * Computes the dominator tree and the retained sizes from the shallow sizes.
 */
public class DominatorBuilder {
    private final HeapSnapshot heap;
    private final int[] shallow;

    public DominatorBuilder(HeapSnapshot heap, int[] shallow) {
        this.heap = heap;
        this.shallow = shallow;
    }

    public DominatorTree build() throws IOException {
        return null;
    }
}
