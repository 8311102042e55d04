package com.zendeno.core.comm.packet;

/**
 * The answer to a flags command. It reads the common header only.
 */
public class FlagPacket extends CommandResponse {
}
