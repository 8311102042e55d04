/*
 * An IdFilterRequest subtype that passes its arguments through unchanged, so its layout on the
 * wire is the same as IdFilterRequest's.
 */
package com.zendeno.core.comm.request;

import java.util.Collection;

/**
 * An id filter that the agent evaluates: the ids are the agent's own, and its answer's id set
 * filters the view.
 */
public class DeferredFilterRequest extends IdFilterRequest {
    public DeferredFilterRequest(int id, Collection<Long> ids) {
        super(id, ids);
    }
}
