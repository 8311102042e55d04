package com.zendeno.core.comm.packet;

/**
 * The answer to a list request. It reads the common header only.
 */
public class ListPacket extends CommandResponse {
}
