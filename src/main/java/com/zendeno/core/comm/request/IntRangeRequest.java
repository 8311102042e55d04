/*
 * Command data holding a pair of ints, written in field order: from, then to.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

public class IntRangeRequest implements CommandData {
    private int from;
    private int to;

    /**
     * Nothing here relates the two values, so they are stored and written exactly as given.
     */
    public IntRangeRequest(int from, int to) {
        this.from = from;
        this.to = to;
    }

    /**
     * Writes from, then to, as ints.
     */
    public void write(MessageOutput messageOutput) throws IOException {
        messageOutput.writeInt(this.from);
        messageOutput.writeInt(this.to);
    }
}
