/*
 * Keeps a thread event as a thread id and a name, stored as a long followed by a modified-UTF
 * string. read remaps the id and takes the name through a ReadCache, while write puts out both as
 * held.
 */
package com.zendeno.core.model;

import com.zendeno.core.cache.LongLongHashMap;
import com.zendeno.core.util.io.cache.ReadCache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;

/**
 * A named event of a thread.
 */
public class SnapshotRecord {

    private long threadId;
    /**
     * Starts non-null so that writeUTF in write does not throw for a record made with the
     * no-argument constructor.
     */
    private String name = "";

    public SnapshotRecord() {
    }

    public SnapshotRecord(long threadId, String name) {
        this.threadId = threadId;
        this.name = name;
    }

    /**
     * The thread id is mapped through refMap; equal names read through one cache share one
     * instance.
     */
    public void read(DataInput in, LongLongHashMap refMap, ReadCache cache, HashMap instanceMap, int version) throws IOException {
        threadId = refMap.get(in.readLong());
        name = cache.readUTF(in);
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(threadId);
        out.writeUTF(name);
    }
}
