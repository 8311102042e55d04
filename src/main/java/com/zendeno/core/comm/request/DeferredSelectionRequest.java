/*
 * A SelectionRequest subtype that passes all its arguments through unchanged, so what it writes
 * matches SelectionRequest byte for byte.
 */
package com.zendeno.core.comm.request;

import java.util.Collection;

/**
 * A selection that the agent evaluates: its answer's id set filters the view.
 */
public class DeferredSelectionRequest extends SelectionRequest {
    public DeferredSelectionRequest(int id, Collection<Long> ids, boolean roots, boolean setOnly, boolean resolved) {
        super(id, ids, roots, setOnly, resolved);
    }
}
