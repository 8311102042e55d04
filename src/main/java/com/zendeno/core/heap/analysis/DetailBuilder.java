package com.zendeno.core.heap.analysis;

import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.comm.request.DetailRequest;
import com.zendeno.core.heap.HeapSnapshot;

import java.io.IOException;

/**
 * The path of referrers from an object to a GC root.
 */
public class DetailBuilder {
    public static CommandResponse build(HeapSnapshot heap, DetailRequest request) throws IOException {
        throw new UnsupportedOperationException("OBJECT_PATH");
    }
}
