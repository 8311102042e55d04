package com.zendeno.core.snapshot.feed;

import com.zendeno.core.snapshot.FeedSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A series of values of one FeedType, each at a time.
 */
public class Feed {

    private final FeedType type;
    private final FeedSource source;
    private final List<Integer> times = new ArrayList<Integer>();
    private final List<Long> values = new ArrayList<Long>();

    public Feed(FeedType type, FeedSource source) {
        this.type = type;
        this.source = source;
    }

    public FeedType getType() {
        return type;
    }

    public void add(int time, long value) {
        times.add(time);
        values.add(value);
    }

    public void read(DataInput in, int version) throws IOException {
        times.clear();
        values.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            add(in.readInt(), in.readLong());
        }
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(times.size());
        for (int i = 0; i < times.size(); i++) {
            out.writeInt(times.get(i));
            out.writeLong(values.get(i));
        }
    }
}
