package com.zendeno.core.snapshot.feed;

import com.zendeno.core.snapshot.FeedSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A labelled point on a thread dump's time line.
 */
public class FrameEntry {

    private final FeedSource source;
    private int time;
    private String label = "";

    public FrameEntry(FeedSource source) {
        this.source = source;
    }

    public FrameEntry(FeedSource source, int time, String label) {
        this(source);
        this.time = time;
        this.label = label;
    }

    public void read(DataInput in, int version) throws IOException {
        time = in.readInt();
        label = in.readUTF();
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(time);
        out.writeUTF(label);
    }
}
