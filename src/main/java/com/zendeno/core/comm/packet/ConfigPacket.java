package com.zendeno.core.comm.packet;

/**
 * The answer to a config request. It reads the common header only.
 */
public class ConfigPacket extends CommandResponse {
}
