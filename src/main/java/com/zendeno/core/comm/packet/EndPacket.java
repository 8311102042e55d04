package com.zendeno.core.comm.packet;

/**
 * The answer to DISCONNECT_KEEP_AGENT. It reads the common header only.
 */
public class EndPacket extends CommandResponse {
}
