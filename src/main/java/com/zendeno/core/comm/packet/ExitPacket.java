package com.zendeno.core.comm.packet;

/**
 * The answer to EXIT. It reads the common header only.
 */
public class ExitPacket extends CommandResponse {
}
