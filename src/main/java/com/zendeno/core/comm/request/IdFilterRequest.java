/*
 * Writes a typed id-filter query: the target int, the type code byte 1, then the id list.
 * DeferredFilterRequest reuses this layout.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;
import java.util.Collection;

/**
 * A query that keeps the objects of a view whose ids are given.
 */
public class IdFilterRequest extends TypedMessage {
    private static final int TYPE_CODE = 1;
    /**
     * Kept by reference and may be null; Request.writeIds writes a null list as count 0.
     */
    private Collection<Long> ids;

    public IdFilterRequest(int id, Collection<Long> ids) {
        super(id);
        this.ids = ids;
    }

    public Collection<Long> getIds() {
        return this.ids;
    }

    /**
     * Layout is type code 1, then the id count and each id.
     */
    public void write(MessageOutput messageOutput) throws IOException {
        // The view id from TypedMessage comes first, before the type code.
        super.write(messageOutput);
        messageOutput.writeByte(TYPE_CODE);
        Request.writeIds(messageOutput, this.ids);
    }
}
