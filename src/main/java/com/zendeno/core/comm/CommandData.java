/*
 * Lets each command carry its own payload encoder.
 */
package com.zendeno.core.comm;

import java.io.IOException;

/**
 * The payload of a command sent to the agent.
 */
public interface CommandData {
    /**
     * Writes only the payload, big-endian, to the given output.
     */
    void write(MessageOutput messageOutput) throws IOException;
}
