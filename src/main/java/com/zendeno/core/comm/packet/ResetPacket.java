package com.zendeno.core.comm.packet;

/**
 * The answer to a reset. It reads the common header only.
 */
public class ResetPacket extends CommandResponse {
}
