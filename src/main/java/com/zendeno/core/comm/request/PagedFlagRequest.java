/*
 * Extends the from/to range request with one boolean, written after the inherited range fields.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

public class PagedFlagRequest extends IntRangeRequest {
    private boolean enabled;

    public PagedFlagRequest(int from, int to, boolean enabled) {
        super(from, to);
        this.enabled = enabled;
    }

    public void write(MessageOutput messageOutput) throws IOException {
        super.write(messageOutput);
        messageOutput.writeBoolean(this.enabled);
    }
}
