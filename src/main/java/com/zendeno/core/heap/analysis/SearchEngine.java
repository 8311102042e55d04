package com.zendeno.core.heap.analysis;

import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.comm.request.SearchRequest;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.ObjectIndex;

import java.io.IOException;

/**
 * Object trees of a view, and views of the objects whose contents match a search.
 */
public class SearchEngine {
    private final HeapSnapshot heap;

    public SearchEngine(HeapSnapshot heap) {
        this.heap = heap;
    }

    public CommandResponse tree(int viewId) throws IOException {
        throw new UnsupportedOperationException("OBJECT_TREE");
    }

    public ObjectIndex filter(SearchRequest request) throws IOException {
        throw new UnsupportedOperationException("SearchRequest");
    }
}
