/*
 * Opens an HPROF file from disk for analysis with the file's own ids. A file that does not look
 * like a heap dump is refused before the superclass begins to load it.
 */
package com.zendeno.core.heap.dump;

import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.heap.failure.LoadFailedException;
import com.zendeno.core.heap.standard.DefaultSnapshot;
import com.zendeno.core.heap.store.SnapshotStore;

import java.io.File;
import java.io.IOException;

/**
 * A heap dump file opened directly, with no agent: ids are those of the file, and the flags are
 * the tag of the analysis.
 */
public class HeapDumpFile extends DefaultSnapshot {
    public HeapDumpFile(File file, AgentCommunication agent, CommOutput output, int flags, File outputFile)
            throws IOException {
        // checked runs as an argument expression, so a bad file fails before DefaultSnapshot's
        // constructor runs; Integer.MAX_VALUE is passed as maxClassCount.
        super(checked(file), agent, SAME_IDS, flags, output, Integer.MAX_VALUE, outputFile);
    }

    /**
     * A file that is not an HPROF heap dump fails here, before any analysis starts.
     */
    private static File checked(File file) throws LoadFailedException {
        try {
            // Only a version above 0 counts as a heap dump; 0 or below falls through to the "not a
            // heap dump" failure, and a read error is wrapped with the file's name.
            if (SnapshotStore.readVersion(file) > 0) {
                return file;
            }
        } catch (IOException e) {
            throw new LoadFailedException("cannot read " + file, e);
        }
        throw new LoadFailedException("not a heap dump: " + file, null);
    }
}
