/*
 * Pairs a locally produced answer with a failure that must be raised only after the answer has
 * been delivered.
 */
package com.zendeno.core.comm.packet;

import java.io.IOException;

/**
 * What a locally handled command gives: its answer, and the failure, if any, that follows it once
 * the answer is out.
 */
public class CommandResult {
    private final CommandResponse response;
    private final Throwable followUp;

    public CommandResult(CommandResponse response) {
        this(response, null);
    }

    /**
     * followUp may be null, and then runFollowUp does nothing.
     */
    public CommandResult(CommandResponse response, Throwable followUp) {
        this.response = response;
        this.followUp = followUp;
    }

    public CommandResponse getResponse() {
        return response;
    }

    public Throwable getFollowUp() {
        return followUp;
    }

    /** Throws the failure that followed the answer. */
    public void runFollowUp() throws IOException {
        if (followUp instanceof IOException) {
            throw (IOException) followUp;
        } else if (followUp instanceof RuntimeException) {
            throw (RuntimeException) followUp;
        } else if (followUp instanceof Error) {
            throw (Error) followUp;
        } else if (followUp != null) {
            throw new IOException(followUp);
        }
    }
}
