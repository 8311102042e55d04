package com.zendeno.core.comm.packet;

/**
 * The answer to an object dump. It reads the common header only.
 */
public class ObjectDumpPacket extends CommandResponse {
}
