/*
 * Decodes a single text answer, used both in the handshake and for DATA.
 */
package com.zendeno.core.comm.packet;

import com.zendeno.core.comm.internal.DataReader;

import java.io.IOException;

/**
 * The agent's description in the handshake, and the answer to DATA: after the header, one UTF
 * text.
 */
public class DataMessage extends CommandResponse {
    private String text;

    public void read(DataReader in) throws IOException {
        super.read(in);
        // readUTF takes a two-byte length and modified UTF-8, so the text is at most 65535 encoded
        // bytes.
        text = in.readUTF();
    }

    public String getText() {
        return text;
    }
}
