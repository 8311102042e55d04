/*
 * Stand-in for the profiling agent's native snapshot loader (outside code, not part of this
 * library): it serves a snapshot file on a port, as the agent would, and reports whether the load
 * succeeded. It holds no licence logic.
 */
package com.zendeno.agent;

public class JavaCollector {
    /**
     * Serves the snapshot file on the port until the client disconnects. The paths are
     * '\0'-terminated bytes.
     */
    public boolean loadSnapshot(byte[] file, int port, int usedSections, byte[] outputFile, byte[] tempDump) {
        return false;
    }
}
