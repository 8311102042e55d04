package com.zendeno.core.model;

import com.zendeno.core.cache.LongLongHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One sample: the stack a thread was in at a time.
 */
public class SampleFrame {

    private long threadId;
    private int time;
    private int stackId;

    public SampleFrame() {
    }

    public SampleFrame(long threadId, int time, int stackId) {
        this.threadId = threadId;
        this.time = time;
        this.stackId = stackId;
    }

    /**
     * The thread id is mapped through refMap; an id it lacks becomes 0.
     */
    public void read(DataInput in, LongLongHashMap refMap, int version) throws IOException {
        threadId = refMap.get(in.readLong());
        time = in.readInt();
        stackId = in.readInt();
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(threadId);
        out.writeInt(time);
        out.writeInt(stackId);
    }
}
