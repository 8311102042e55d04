/*
 * Writes the target id from TypedMessage, followed by the deep flag as one boolean.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

/**
 * Asks for the field values of a view's objects, deep or not.
 */
public class FieldValuesRequest extends TypedMessage {
    private boolean deep;

    public FieldValuesRequest(int id, boolean deep) {
        super(id);
        this.deep = deep;
    }

    public boolean isDeep() {
        return this.deep;
    }

    public void write(MessageOutput messageOutput) throws IOException {
        // No type code byte is written, so the flag comes right after the id, unlike in the query
        // requests.
        super.write(messageOutput);
        messageOutput.writeBoolean(this.deep);
    }
}
