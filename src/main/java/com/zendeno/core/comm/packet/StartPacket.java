package com.zendeno.core.comm.packet;

/**
 * The answer to a start command. It reads the common header only.
 */
public class StartPacket extends CommandResponse {
}
