package com.zendeno.core.comm.packet;

/**
 * The answer to a class dump. It reads the common header only.
 */
public class ClassDumpPacket extends CommandResponse {
}
