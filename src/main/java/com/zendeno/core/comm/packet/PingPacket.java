package com.zendeno.core.comm.packet;

/**
 * The answer to a ping. It reads the common header only.
 */
public class PingPacket extends CommandResponse {
}
