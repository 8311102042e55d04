/*
 * Carries one thread name, saved as a single modified-UTF string that read replaces and write puts
 * out.
 */
package com.zendeno.core.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A thread's name, attached to a thread dump.
 */
public class ThreadAttachment {

    /**
     * Non-null from the start, because writeUTF cannot write null.
     */
    private String threadName = "";

    public ThreadAttachment() {
    }

    public ThreadAttachment(String threadName) {
        this.threadName = threadName;
    }

    public void read(DataInput in, int version) throws IOException {
        threadName = in.readUTF();
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(threadName);
    }
}
