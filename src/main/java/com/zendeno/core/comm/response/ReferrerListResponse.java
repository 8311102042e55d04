/*
 * Wraps an untyped list of per-class referrer results in a CommandResponse;
 * ObjectIndex.toReferrerList produces such a list, of HeapClass.Stats.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.packet.CommandResponse;

import java.util.List;

/**
 * The referrers of a view's objects, by class.
 */
public class ReferrerListResponse extends CommandResponse {
    private final List referrers;

    public ReferrerListResponse(List referrers) {
        this.referrers = referrers;
    }

    public List getReferrers() {
        return referrers;
    }
}
