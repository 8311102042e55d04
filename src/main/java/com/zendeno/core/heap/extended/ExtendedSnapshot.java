/*
 * Adds nothing to DefaultSnapshot: every constructor argument is handed through as is, so the
 * connection plays no part in reading the heap file.
 */
package com.zendeno.core.heap.extended;

import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.heap.IdMapper;
import com.zendeno.core.heap.standard.DefaultSnapshot;

import java.io.File;
import java.io.IOException;

/**
 * The snapshot of an agent whose connection is encrypted. Its heap file is read as every other.
 */
public class ExtendedSnapshot extends DefaultSnapshot {
    public ExtendedSnapshot(File heapFile, AgentCommunication agent, IdMapper idMapper, int tag, CommOutput storageMode,
            int maxClassCount, File backupFile) throws IOException {
        super(heapFile, agent, idMapper, tag, storageMode, maxClassCount, backupFile);
    }
}
