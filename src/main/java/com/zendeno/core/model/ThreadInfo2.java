package com.zendeno.core.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A thread's name and state, attached to a thread dump.
 */
public class ThreadInfo2 {

    private String threadName = "";
    private int state;

    public ThreadInfo2() {
    }

    public ThreadInfo2(String threadName, int state) {
        this.threadName = threadName;
        this.state = state;
    }

    public void read(DataInput in, int version) throws IOException {
        threadName = in.readUTF();
        state = in.readInt();
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(threadName);
        out.writeInt(state);
    }
}
