/*
 * Stores a thread sample as a single thread id. read takes that id as one long remapped through
 * refMap, and write puts the held long back out.
 */
package com.zendeno.core.model;

import com.zendeno.core.cache.LongLongHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One sample of a thread, by its id.
 */
public class SampleFrame {

    private long threadId;

    public SampleFrame() {
    }

    public SampleFrame(long threadId) {
        this.threadId = threadId;
    }

    /**
     * The thread id is mapped through refMap; an id it lacks becomes 0.
     */
    public void read(DataInput in, LongLongHashMap refMap, int version) throws IOException {
        threadId = refMap.get(in.readLong());
    }

    /**
     * Writes the id as held after mapping, so the saved value is the one read produced.
     */
    public void write(DataOutput out) throws IOException {
        out.writeLong(threadId);
    }
}
