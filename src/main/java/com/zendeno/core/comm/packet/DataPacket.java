package com.zendeno.core.comm.packet;

/**
 * A data answer; a transfer session reuses one. It reads the common header only.
 */
public class DataPacket extends CommandResponse {
}
