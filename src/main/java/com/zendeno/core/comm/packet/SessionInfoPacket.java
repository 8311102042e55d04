/*
 * Reads a POLL answer. The superclass reads the common header, then this class reads the comm
 * state and run time that the getters return.
 */
package com.zendeno.core.comm.packet;

import com.zendeno.core.comm.CommState;
import com.zendeno.core.comm.internal.DataReader;

import java.io.IOException;

/**
 * The answer to POLL: after the header, int comm state, long run time.
 */
public class SessionInfoPacket extends CommandResponse {
    private CommState commState;
    private long runTime;

    public void read(DataReader in) throws IOException {
        // The header comes first in the stream, so it must be read before the state and the time,
        // or every later field is misaligned.
        super.read(in);
        commState = CommState.fromValue(in.readInt());
        runTime = in.readLong();
    }

    public CommState getCommState() {
        return commState;
    }

    public long getRunTime() {
        return runTime;
    }
}
