/*
 * Keeps one feed's values in the order they were added. They are saved as an int count followed by
 * one long per value.
 */
package com.zendeno.core.snapshot.feed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A series of values of one FeedType.
 */
public class Feed {

    private final FeedType type;
    private final List<Long> values = new ArrayList<Long>();

    public Feed(FeedType type) {
        this.type = type;
    }

    public FeedType getType() {
        return type;
    }

    public void add(long value) {
        values.add(value);
    }

    public void read(DataInput in, int version) throws IOException {
        // Cleared first so that a read replaces the values instead of adding to them.
        values.clear();
        // A count of zero or less reads nothing.
        for (int count = in.readInt(); count > 0; count--) {
            add(in.readLong());
        }
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(values.size());
        for (long value : values) {
            out.writeLong(value);
        }
    }
}
