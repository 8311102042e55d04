/*
 * Writes a typed expression query: the target int, the type code byte 5, then the query string
 * through writeUTF.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

/**
 * A query that keeps the objects of a view for which the query expression holds.
 */
public class SearchQueryRequest extends TypedMessage {
    private static final int TYPE_CODE = 5;
    /**
     * Stored as given and written unchanged; this class does not parse or check the expression.
     */
    private String query;

    public SearchQueryRequest(int id, String query) {
        super(id);
        this.query = query;
    }

    public String getQuery() {
        return this.query;
    }

    /**
     * Layout is type code 5, then the query as UTF.
     */
    public void write(MessageOutput messageOutput) throws IOException {
        super.write(messageOutput);
        messageOutput.writeByte(TYPE_CODE);
        messageOutput.writeUTF(this.query);
    }
}
