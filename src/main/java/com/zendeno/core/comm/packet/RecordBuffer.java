/*
 * Reads a byte block prefixed by its length from a DataReader. It also keeps a socket-mode flag
 * and a class map keyed by long id, which callers fill through getClassMap.
 */
package com.zendeno.core.comm.packet;

import com.zendeno.core.comm.internal.DataReader;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.util.collection.map.LongHashMap;
import com.zendeno.core.util.collection.map.LongMap;

import java.io.IOException;

/**
 * The agent's parameter block (int length, then the bytes), and the classes of the open heap by
 * id.
 */
public class RecordBuffer {
    private byte[] contents = new byte[0];
    private boolean socketMode;
    /**
     * Final and made once, so every caller of getClassMap gets and fills this same map.
     */
    private final LongMap<HeapClass> classMap = new LongHashMap<HeapClass>();

    public void read(DataReader in) throws IOException {
        // The int length sets the array size and readFully fills all of it, so a length of 0 reads
        // nothing and a negative length throws.
        contents = new byte[in.readInt()];
        in.readFully(contents);
    }

    public byte[] getContents() {
        return contents;
    }

    /** Whether the block is read from a live socket (true) or from a snapshot file. */
    public void setSocketMode(boolean socketMode) {
        this.socketMode = socketMode;
    }

    public LongMap<HeapClass> getClassMap() {
        return classMap;
    }
}
