package com.zendeno.core.comm.packet;

/**
 * The answer to an object request. It reads the common header only.
 */
public class ObjectRequestPacket extends CommandResponse {
}
