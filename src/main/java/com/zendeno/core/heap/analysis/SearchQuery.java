package com.zendeno.core.heap.analysis;

import com.zendeno.core.comm.request.SearchQueryRequest;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.ObjectIndex;

import java.io.IOException;

/**
 * A view of the objects a query expression selects.
 */
public class SearchQuery {
    private final HeapSnapshot heap;

    public SearchQuery(HeapSnapshot heap) {
        this.heap = heap;
    }

    public ObjectIndex run(SearchQueryRequest request) throws IOException {
        throw new UnsupportedOperationException("SearchQueryRequest");
    }
}
