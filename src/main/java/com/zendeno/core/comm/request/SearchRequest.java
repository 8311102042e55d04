/*
 * Writes a typed text search: the target int, the type code byte 4, then the text through
 * writeUTF.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

/**
 * A query that keeps the objects of a view whose contents or values match the text.
 */
public class SearchRequest extends TypedMessage {
    private static final int TYPE_CODE = 4;
    /**
     * Stored as given and written unchanged; this class does no matching itself.
     */
    private String text;

    public SearchRequest(int id, String text) {
        super(id);
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    /**
     * Layout is type code 4, then the text as UTF.
     */
    public void write(MessageOutput messageOutput) throws IOException {
        super.write(messageOutput);
        messageOutput.writeByte(TYPE_CODE);
        messageOutput.writeUTF(this.text);
    }
}
