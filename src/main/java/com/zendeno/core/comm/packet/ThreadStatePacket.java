package com.zendeno.core.comm.packet;

/**
 * The answer to a thread-state request. It reads the common header only.
 */
public class ThreadStatePacket extends CommandResponse {
}
