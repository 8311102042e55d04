/*
 * Command data that writes one boolean to the message output. The value is set in the constructor
 * and has no setter, so what write sends never changes.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

/**
 * A payload of one boolean.
 */
public class BoolPayload implements CommandData {
    private boolean value;

    public BoolPayload(boolean value) {
        this.value = value;
    }

    public void write(MessageOutput messageOutput) throws IOException {
        messageOutput.writeBoolean(this.value);
    }
}
