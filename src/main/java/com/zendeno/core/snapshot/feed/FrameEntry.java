/*
 * Holds one time point, saved as a single int.
 */
package com.zendeno.core.snapshot.feed;

import com.zendeno.core.snapshot.FeedSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A point on a thread dump's time line.
 */
public class FrameEntry {

    /**
     * Stays 0 when built from a FeedSource, until read fills it.
     */
    private int time;

    public FrameEntry(FeedSource source) {
    }

    public FrameEntry(int time) {
        this.time = time;
    }

    public void read(DataInput in, int version) throws IOException {
        // Reads the one int that write puts out.
        time = in.readInt();
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(time);
    }
}
