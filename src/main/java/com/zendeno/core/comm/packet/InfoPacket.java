/*
 * A command response that adds one thing: hasParameters always returns true, which tells a reader
 * that a parameter block follows it.
 */
package com.zendeno.core.comm.packet;

/**
 * The agent's info answer; its parameter block follows it. It reads the common header only.
 */
public class InfoPacket extends CommandResponse {
    public boolean hasParameters() {
        return true;
    }
}
