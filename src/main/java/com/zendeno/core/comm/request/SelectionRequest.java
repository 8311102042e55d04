/*
 * Writes a typed selection query: the target int, the type code byte 2, three flags, then the ids.
 * DeferredSelectionRequest reuses this layout unchanged.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;
import java.util.Collection;

/**
 * A query that selects objects by id: the class objects of the given class ids (roots), the view
 * less the given ids (set-only), or the given ids themselves. Ids are table indexes, or, when
 * resolved is set, object ids that the object table turns into table indexes.
 */
public class SelectionRequest extends TypedMessage {
    private static final int TYPE_CODE = 2;
    /**
     * Kept by reference and may be null; Request.writeIds writes a null list as count 0.
     */
    private Collection<Long> ids;
    private boolean roots;
    private boolean setOnly;
    private boolean resolved;

    public SelectionRequest(int id, Collection<Long> ids, boolean roots, boolean setOnly, boolean resolved) {
        super(id);
        this.ids = ids;
        this.roots = roots;
        this.setOnly = setOnly;
        this.resolved = resolved;
    }

    public Collection<Long> getIds() {
        return this.ids;
    }

    public boolean isRoots() {
        return this.roots;
    }

    public boolean isSetOnly() {
        return this.setOnly;
    }

    public boolean isResolved() {
        return this.resolved;
    }

    /**
     * Layout is type code 2, the roots, set-only and resolved flags, then the id count and each id.
     */
    public void write(MessageOutput messageOutput) throws IOException {
        super.write(messageOutput);
        messageOutput.writeByte(TYPE_CODE);
        // The flags are always written in the order roots, set-only, resolved, so a reader must
        // read them in that same order.
        messageOutput.writeBoolean(this.roots);
        messageOutput.writeBoolean(this.setOnly);
        messageOutput.writeBoolean(this.resolved);
        // For example, view 3 with roots true, the other flags false and ids {5} writes int 3,
        // byte 2, true, false, false, int 1, long 5.
        Request.writeIds(messageOutput, this.ids);
    }
}
