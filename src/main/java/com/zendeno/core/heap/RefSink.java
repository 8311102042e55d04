/*
 * Receives a record's header and then its references while the heap is scanned, so a listener can
 * build outgoing reference lists as records are read.
 */
package com.zendeno.core.heap;

import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.RecordType;

import java.io.IOException;

/**
 * Receives a record (once, with the header of its reference list) and then its references.
 */
public interface RefSink {
    void writeObject(HeapItem item, int header) throws IOException;

    void writeRef(HeapItem src, long id, boolean weak, int column) throws IOException;

    /**
     * Lets the caller skip record types the sink does not want.
     */
    boolean accepts(RecordType type);
}
