package com.zendeno.core.comm.packet;

/**
 * An acknowledgement with nothing but the header. It reads the common header only.
 */
public class EmptyPacket extends CommandResponse {
}
