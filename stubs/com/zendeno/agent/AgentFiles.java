/*
 * Stand-in for the profiling agent's file housekeeping (outside code, not part of this library).
 */
package com.zendeno.agent;

import java.io.File;

public final class AgentFiles {
    private AgentFiles() {
    }

    /** Deletes the analysis kept beside a snapshot file: its .analysis directory or archive. */
    public static void discard(File file) {
        String base = file.getAbsolutePath() + ".analysis";
        delete(new File(base));
        new File(base + ".tar").delete();
        new File(base + ".tar.gz").delete();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
