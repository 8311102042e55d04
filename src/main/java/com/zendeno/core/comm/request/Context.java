/*
 * Command data that writes the id of its thread state as one int.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

/**
 * The thread state a profile request is seen in.
 */
public class Context implements CommandData {
    private ThreadState threadState;

    public Context(ThreadState threadState) {
        this.threadState = threadState;
    }

    public void write(MessageOutput messageOutput) throws IOException {
        // A null thread state is accepted by the constructor and only throws NullPointerException
        // here, when the context is written.
        messageOutput.writeInt(this.threadState.getId());
    }
}
