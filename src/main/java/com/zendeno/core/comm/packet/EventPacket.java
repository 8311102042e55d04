package com.zendeno.core.comm.packet;

/**
 * An event the agent reports. It reads the common header only.
 */
public class EventPacket extends CommandResponse {
}
