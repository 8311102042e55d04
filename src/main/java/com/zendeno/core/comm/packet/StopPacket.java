package com.zendeno.core.comm.packet;

/**
 * The answer to a stop command. It reads the common header only.
 */
public class StopPacket extends CommandResponse {
}
