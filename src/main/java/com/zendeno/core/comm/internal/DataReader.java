/*
 * Adapts DataInputStream as the protocol's input, adding a serial reader and holders for the
 * session's version and serial.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.CommInput;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the agent's answers and the analysis files, big-endian. The protocol version and the
 * session serial are kept; neither changes the encoding.
 */
public class DataReader extends DataInputStream implements CommInput {
    /**
     * Kept only; no read method consults them, so changing them never alters how bytes are
     * decoded.
     */
    private int protocolVersion;
    private long serial;

    public DataReader(InputStream in) {
        super(in);
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Reads eight bytes and returns them without storing them; setSerial is a separate call.
     */
    public long readSerial() throws IOException {
        return readLong();
    }

    public void setSerial(long serial) {
        this.serial = serial;
    }
}
