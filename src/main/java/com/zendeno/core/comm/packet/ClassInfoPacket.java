/*
 * Decodes the agent's request to open a file it wrote into a request type and a path.
 */
package com.zendeno.core.comm.packet;

import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.comm.internal.DataReader;

import java.io.File;
import java.io.IOException;

/**
 * The agent's request to open a file it wrote: after the header, int request type, UTF path.
 */
public class ClassInfoPacket extends CommandResponse {
    private Request.RequestType requestType;
    private File file;

    /**
     * The agent is not kept.
     */
    public ClassInfoPacket(AgentCommunication agent) {
    }

    public void read(DataReader in) throws IOException {
        super.read(in);
        int type = in.readInt();
        // An out-of-range type gives null instead of throwing, so callers must handle a null
        // request type.
        requestType = type >= 0 && type < Request.RequestType.values().length ? Request.RequestType.values()[type] : null;
        file = new File(in.readUTF());
    }

    public Request.RequestType getRequestType() {
        return requestType;
    }

    public File getFile() {
        return file;
    }
}
