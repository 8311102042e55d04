package com.zendeno.core.comm.packet;

/**
 * The answer to an extra-info request. It reads the common header only.
 */
public class ExtraInfoPacket extends CommandResponse {
}
