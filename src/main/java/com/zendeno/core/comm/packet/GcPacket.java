package com.zendeno.core.comm.packet;

/**
 * The answer to a garbage collection. It reads the common header only.
 */
public class GcPacket extends CommandResponse {
}
