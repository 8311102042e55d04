/*
 * Builds the spillable lists that hold class instance indexes, all from one shared LongListConfig,
 * and saves, reloads or skips them in a stream. create starts an empty list and write saves one.
 * read rebuilds a list from that save with this cache's config, and skip passes over a saved list
 * without keeping it.
 */
package com.zendeno.core.util.cache;

import com.zendeno.core.cache.LongListConfig;
import com.zendeno.core.cache.LongListFactory;
import com.zendeno.core.cache.LongListSerializer;
import com.zendeno.core.cache.SpillableLongList;
import com.zendeno.core.util.collection.list.LongList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

/**
 * Makes the lists of class instances: in memory up to spillSize values, then in a file of the
 * directory (temporary files without one).
 */
public class BlockCache {
    private final LongListConfig config;

    public BlockCache(int valueSize, int spillSize) {
        this(valueSize, spillSize, null);
    }

    public BlockCache(int valueSize, int spillSize, File directory) {
        // A null directory is passed on as is. Every list this cache makes shares the same value
        // size and spill limit.
        config = new LongListConfig(valueSize, spillSize, directory);
    }

    public LongList create() {
        return new SpillableLongList(config);
    }

    /**
     * A list as write saved it.
     */
    public LongList read(DataInput in) throws IOException {
        return new SpillableLongList(config, in);
    }

    /**
     * Saves a list this cache made: its values, or the number of its file.
     */
    public static void write(LongList list, DataOutput out) throws IOException {
        ((SpillableLongList) list).save(out);
    }

    public static void skip(DataInput in) throws IOException {
        // A true flag is followed by only one int. Otherwise a saved list follows, which is read
        // into a throwaway in-memory list just to move past it.
        if (in.readBoolean()) {
            in.readInt();
        } else {
            LongListSerializer.read(LongListFactory.createMemoryList(8), in);
        }
    }
}
