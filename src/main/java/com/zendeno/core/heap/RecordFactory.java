/*
 * Turns the record at the heap store's current position into a HeapItem; the store's position must
 * already be on the record.
 */
package com.zendeno.core.heap;

import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.util.collection.map.LongMap;

import java.io.IOException;

/**
 * Reads the record at the heap store's position. With a sink, the record's header and its
 * outgoing references are handed to it.
 */
public interface RecordFactory {
    /**
     * setSize is passed through to the implementation; the shown code does not say how it is used.
     */
    HeapItem create(HeapSnapshot heap, LongMap<HeapClass> classMap, RefSink sink, boolean setSize) throws IOException;
}
