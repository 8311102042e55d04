/*
 * Decodes the answer to CONFIGURE while keeping the parameter block supplied with it.
 */
package com.zendeno.core.comm.packet;

/**
 * The answer to CONFIGURE. It holds the parameter block the connection had when it was read, and
 * reads the common header only.
 */
public class ConfigurePacket extends CommandResponse {
    /**
     * Kept as given; there is no accessor, and read does not touch it.
     */
    private final byte[] parameters;

    public ConfigurePacket(byte[] parameters) {
        this.parameters = parameters;
    }
}
