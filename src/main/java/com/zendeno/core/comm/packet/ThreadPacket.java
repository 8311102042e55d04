package com.zendeno.core.comm.packet;

/**
 * The answer to a threads request. It reads the common header only.
 */
public class ThreadPacket extends CommandResponse {
}
