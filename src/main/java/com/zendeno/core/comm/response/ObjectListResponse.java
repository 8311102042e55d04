/*
 * Carries a list of ReferrerEntry values back to the client as a CommandResponse, with two flags
 * that say which direction the list runs and whether it was cut short; all three fields are final
 * and set only by the constructor.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.model.ReferrerEntry;

import java.util.Collection;

/**
 * An object's referrers (unfiltered) or its outgoing references (filtered), and whether the list
 * was cut at the request's capacity.
 */
public class ObjectListResponse extends CommandResponse {
    private final Collection<ReferrerEntry> entries;
    private final boolean filtered;
    private final boolean truncated;

    /**
     * The collection is stored as given, not copied; DetailBuilder passes its path here with both
     * flags false.
     */
    public ObjectListResponse(Collection<ReferrerEntry> entries, boolean filtered, boolean truncated) {
        this.entries = entries;
        this.filtered = filtered;
        this.truncated = truncated;
    }

    public Collection<ReferrerEntry> getEntries() {
        return entries;
    }

    public boolean isFiltered() {
        return filtered;
    }

    public boolean isTruncated() {
        return truncated;
    }
}
