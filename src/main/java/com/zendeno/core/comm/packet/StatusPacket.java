/*
 * A command response whose hasCounters always returns true, which tells a reader that counters
 * follow it.
 */
package com.zendeno.core.comm.packet;

/**
 * The agent's status answer; its counters follow it. It reads the common header only.
 */
public class StatusPacket extends CommandResponse {
    public boolean hasCounters() {
        return true;
    }
}
