/*
 * Writes a typed heap query: the target int from TypedMessage, the type code byte, then the ids
 * through Request.writeIds.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;
import java.util.Collection;

/**
 * A query that selects the given objects and everything they dominate.
 */
public class DominatedRequest extends TypedMessage {
    /**
     * Differs from the codes the other typed queries write (1, 2, 4 and 5), so this byte is what
     * marks the query on the wire.
     */
    private static final int TYPE_CODE = 6;
    private Collection<Long> ids;

    public DominatedRequest(int id, Collection<Long> ids) {
        super(id);
        this.ids = ids;
    }

    public Collection<Long> getIds() {
        return this.ids;
    }

    /**
     * Layout is type code 6, then the id count and each id.
     */
    public void write(MessageOutput messageOutput) throws IOException {
        // The target id from TypedMessage must come before the type code, as in every typed query.
        super.write(messageOutput);
        messageOutput.writeByte(TYPE_CODE);
        Request.writeIds(messageOutput, this.ids);
    }
}
