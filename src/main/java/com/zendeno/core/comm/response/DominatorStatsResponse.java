/*
 * A command response holding the dominated items that are listed one by one, plus three summary
 * numbers for the rest. All of them are set once in the constructor.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.model.HeapItem;

import java.util.List;

/**
 * The objects an object dominates: those above 0.5 % of its retained size one by one, the rest as
 * count, total and largest size.
 */
public class DominatorStatsResponse extends CommandResponse {
    /**
     * Kept by reference, not copied, so changes the caller makes to the list are seen through
     * getItems.
     */
    private final List<HeapItem> items;
    private final long maxSize;
    private final long total;
    /**
     * The number of dominated objects left out of the items list; maxSize and total describe this
     * same remainder.
     */
    private final int restCount;

    public DominatorStatsResponse(List<HeapItem> items, long maxSize, long total, int restCount) {
        this.items = items;
        this.maxSize = maxSize;
        this.total = total;
        this.restCount = restCount;
    }

    public List<HeapItem> getItems() {
        return items;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public long getTotal() {
        return total;
    }

    public int getRestCount() {
        return restCount;
    }
}
