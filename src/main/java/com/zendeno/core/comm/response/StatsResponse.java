/*
 * Answers a stats request for one view in one of two forms: a histogram with its total, or an
 * out-of-memory result with no histogram. Callers tell the forms apart with isOutOfMemory and must
 * check it before reading getHistogram.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.model.HeapClass;

import java.util.Collection;

/**
 * A view's histogram by class and its total shallow size, or that the histogram did not fit in
 * memory.
 */
public class StatsResponse extends CommandResponse {
    private final int viewId;
    private final Collection<HeapClass.Stats> histogram;
    private final long total;
    private final boolean outOfMemory;

    public StatsResponse(int viewId, Collection<HeapClass.Stats> histogram, long total) {
        this.viewId = viewId;
        this.histogram = histogram;
        this.total = total;
        this.outOfMemory = false;
    }

    /**
     * Always leaves histogram null and total 0, even when outOfMemory is passed as false, so a
     * null histogram does not by itself mean out of memory.
     */
    public StatsResponse(int viewId, boolean outOfMemory) {
        this.viewId = viewId;
        this.histogram = null;
        this.total = 0;
        this.outOfMemory = outOfMemory;
    }

    public int getViewId() {
        return viewId;
    }

    public Collection<HeapClass.Stats> getHistogram() {
        return histogram;
    }

    public long getTotal() {
        return total;
    }

    public boolean isOutOfMemory() {
        return outOfMemory;
    }
}
