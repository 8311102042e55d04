package com.zendeno.core.comm.packet;

import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.snapshot.ThreadDump;

import java.io.File;

/**
 * The answer to FILE_TRANSFER: it writes the snapshot file.
 */
public class FileTransferPacket extends CommandResponse {
    private final AgentCommunication agent;
    private final File file;
    private final ThreadDump threadDump;
    private final File heapFile;
    private File backupFile;

    public FileTransferPacket(AgentCommunication agent, File file, ThreadDump threadDump, File heapFile) {
        this.agent = agent;
        this.file = file;
        this.threadDump = threadDump;
        this.heapFile = heapFile;
    }

    public File getFile() {
        return file;
    }

    public void setBackupFile(File backupFile) {
        this.backupFile = backupFile;
    }
}
