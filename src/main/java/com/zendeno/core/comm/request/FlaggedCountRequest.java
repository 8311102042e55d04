/*
 * Adds a class-inclusion flag and an int count to the boolean payload built from firstActionGC.
 * Both are written after the parent's data.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

public class FlaggedCountRequest extends BoolPayload {
    private boolean includeClasses;
    private int count;

    public FlaggedCountRequest(boolean firstActionGC, boolean includeClasses, int count) {
        super(firstActionGC);
        this.includeClasses = includeClasses;
        this.count = count;
    }

    public void write(MessageOutput messageOutput) throws IOException {
        // Parent data comes first, then the flag as a boolean and the count as an int.
        super.write(messageOutput);
        messageOutput.writeBoolean(this.includeClasses);
        messageOutput.writeInt(this.count);
    }
}
