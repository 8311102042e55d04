/*
 * Decodes the answer to LOAD and translates ids between snapshot and heap. read fills two maps
 * from the same pairs, forward from snapshot id to heap id and backward the other way, then
 * decodes the thread dump through the forward map. An id without a pair maps to itself in both
 * directions.
 */
package com.zendeno.core.comm.packet;

import com.zendeno.core.cache.LongLongHashMap;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.comm.internal.DataReader;
import com.zendeno.core.comm.internal.LoadPerformer;
import com.zendeno.core.heap.HandlerContext;
import com.zendeno.core.heap.IdMapper;
import com.zendeno.core.snapshot.ThreadDump;

import java.io.File;
import java.io.IOException;

/**
 * The answer to LOAD: after the header, int snapshot version, boolean failed, UTF path of the heap
 * dump the loader wrote ("" if none), int count and count pairs of long ids (snapshot id, heap
 * id), then the thread dump, whose thread ids go through the same pairs. Ids without a pair map to
 * themselves.
 */
public class CommandHandler extends CommandResponse implements IdMapper {
    private ThreadDump threadDump;
    private int version;
    private boolean failed;
    private File dumpFile;
    /**
     * Both maps fall back to identity, so an empty answer leaves every id unchanged.
     */
    private final LongLongHashMap forwardMap = new IdentityDefaultMap();
    private final LongLongHashMap backwardMap = new IdentityDefaultMap();

    /**
     * loadPerformer is not kept. This is the constructor read needs, since read decodes into the
     * thread dump given here.
     */
    public CommandHandler(ThreadDump threadDump, LoadPerformer loadPerformer) {
        this.threadDump = threadDump;
    }

    /** The handler of a heap opened in this process. */
    public CommandHandler(AgentCommunication agent, HandlerContext heap) {
        // Only the version is taken from the heap; no pairs are added, so forward and backward
        // return their argument.
        this.version = heap.getVersion();
    }

    public void read(DataReader in) throws IOException {
        super.read(in);
        version = in.readInt();
        failed = in.readBoolean();
        String path = in.readUTF();
        // An empty path means the loader wrote no heap dump, and getDumpFile then returns null.
        dumpFile = path.length() == 0 ? null : new File(path);
        // A count of zero or less adds no pairs. If a snapshot id repeats, its last pair wins in
        // forwardMap, and backwardMap keeps both heap ids.
        for (int count = in.readInt(); count > 0; --count) {
            long from = in.readLong();
            long to = in.readLong();
            forwardMap.put(from, to);
            backwardMap.put(to, from);
        }
        // Runs after the pairs are loaded, so thread ids are translated. With the pair (5, 9),
        // thread id 5 is read as 9.
        threadDump.read(in, version, forwardMap);
    }

    /**
     * With the pair (5, 9), forward(5) is 9 and forward(9) is 9.
     */
    public long forward(long id) {
        return forwardMap.get(id);
    }

    /**
     * With the pair (5, 9), backward(9) is 5 and backward(5) is 5.
     */
    public long backward(long id) {
        return backwardMap.get(id);
    }

    public int getVersion() {
        return version;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public File getDumpFile() {
        return dumpFile;
    }

    /** An id without a pair maps to itself. */
    private static class IdentityDefaultMap extends LongLongHashMap {
        public long get(long key) {
            // containsKey is checked first, so the base map's default is never returned for a
            // missing key.
            return containsKey(key) ? super.get(key) : key;
        }
    }
}
