package com.zendeno.core.comm.packet;

/**
 * The answer to a report request. It reads the common header only.
 */
public class ReportPacket extends CommandResponse {
}
