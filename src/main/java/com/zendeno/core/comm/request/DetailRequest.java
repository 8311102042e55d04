/*
 * An IdRequest subtype, so it writes only its one long id.
 */
package com.zendeno.core.comm.request;

/**
 * Asks for the path of referrers from one object to a GC root.
 */
public class DetailRequest extends IdRequest {
    public DetailRequest(long id) {
        super(id);
    }
}
