/*
 * A holder that cannot be constructed and exists only to wrap the RequestType enum.
 */
package com.zendeno.core.comm.packet;

/**
 * What the agent asks of this side in an answer.
 */
public final class Request {
    private Request() {
    }

    /** Sent as its ordinal. */
    public enum RequestType {
        OPEN_SNAPSHOT
    }
}
