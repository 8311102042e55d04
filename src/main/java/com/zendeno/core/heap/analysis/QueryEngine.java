package com.zendeno.core.heap.analysis;

import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.comm.request.IdFilterRequest;
import com.zendeno.core.comm.request.InstanceListRequest;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.ObjectIndex;

import java.io.IOException;

/**
 * Instance summaries and lists of a view, and views of given ids.
 */
public class QueryEngine {
    private final HeapSnapshot heap;

    public QueryEngine(HeapSnapshot heap) {
        this.heap = heap;
    }

    public CommandResponse instances(int viewId) throws IOException {
        throw new UnsupportedOperationException("CLASS_INSTANCES");
    }

    public CommandResponse list(InstanceListRequest request) throws IOException {
        throw new UnsupportedOperationException("INSTANCE_LIST");
    }

    public ObjectIndex filterByIds(IdFilterRequest request) throws IOException {
        throw new UnsupportedOperationException("IdFilterRequest");
    }
}
