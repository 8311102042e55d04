/*
 * Adapts DataOutputStream as the protocol's output, adding holders for the session's version and
 * serial.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.MessageOutput;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Writes commands and the analysis files, big-endian and unbuffered, so that a counting stream
 * below it always knows the exact position. The protocol version and the session serial are kept;
 * neither changes the encoding, and setting them writes no bytes.
 */
public class DataWriter extends DataOutputStream implements MessageOutput {
    /**
     * Stored only; the write methods never consult them.
     */
    private int protocolVersion;
    private long serial;

    /**
     * Adds no buffer of its own, so every write reaches the wrapped stream at once.
     */
    public DataWriter(OutputStream out) {
        super(out);
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setSerial(long serial) {
        this.serial = serial;
    }
}
