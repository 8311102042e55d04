/*
 * Holds the agent's counters as a long array and keeps the parameter block they came with. read
 * replaces the whole array from a DataReader, and applyParameters takes its bytes from a
 * RecordBuffer.
 */
package com.zendeno.core.comm.packet;

import com.zendeno.core.comm.internal.DataReader;

import java.io.IOException;

/**
 * The agent's counters: int count, then the long values.
 */
public class ObjectStore {
    private long[] counters = new long[0];
    private byte[] parameters = new byte[0];

    public void read(DataReader in) throws IOException {
        // The int count sets the array size, so a count of 0 leaves the array empty and a negative
        // count throws NegativeArraySizeException.
        counters = new long[in.readInt()];
        for (int i = 0; i < counters.length; ++i) {
            counters[i] = in.readLong();
        }
    }

    /** Keeps the parameter block the counters were read with. */
    public void applyParameters(RecordBuffer buffer) {
        parameters = buffer.getContents();
    }
}
