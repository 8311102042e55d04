/*
 * Hands out one DataPacket, made on first use and replaced only on restart.
 */
package com.zendeno.core.comm.packet;

/**
 * The packet a TRANSFER answer is read into: one is reused while the session goes on, and a new
 * one starts it again.
 */
public class TransferSession {
    private DataPacket packet;

    public CommandResponse takePacket(boolean restart) {
        // The first call makes a packet even when restart is false, and later calls return that
        // same packet until restart is true.
        if (restart || packet == null) {
            packet = new DataPacket();
        }
        return packet;
    }
}
