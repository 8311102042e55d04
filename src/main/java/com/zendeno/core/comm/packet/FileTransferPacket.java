/*
 * Turns the answer to FILE_TRANSFER into a saved snapshot file. read takes the version and the raw
 * id pairs from the agent, serialises the thread dump into memory, then writes the six marker-led
 * sections through gzip, copying the heap file in whole. The target file, the thread dump and the
 * heap file are fixed at construction.
 */
package com.zendeno.core.comm.packet;

import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.comm.internal.DataReader;
import com.zendeno.core.snapshot.ThreadDump;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/**
 * The answer to FILE_TRANSFER: after the header, int snapshot version, int count and count pairs
 * of long ids (snapshot id, heap id). Reading it writes the snapshot file, gzip, in six sections,
 * each opened by the bytes CA FE D0 0D: the file's start; the version; the id pairs; int length and
 * the thread dump; long length and the heap file (length 0 without one); the file's end.
 */
public class FileTransferPacket extends CommandResponse {
    /**
     * Written as four big-endian bytes ahead of each section.
     */
    private static final int MARKER = 0xCAFED00D;

    private final File file;
    private final ThreadDump threadDump;
    private final File heapFile;
    /**
     * Only set, never used in reading or writing here.
     */
    private File backupFile;

    /**
     * The agent is not kept.
     */
    public FileTransferPacket(AgentCommunication agent, File file, ThreadDump threadDump, File heapFile) {
        this.file = file;
        this.threadDump = threadDump;
        this.heapFile = heapFile;
    }

    public void read(DataReader in) throws IOException {
        super.read(in);
        int version = in.readInt();
        // Each pair is two longs, so three pairs are 48 bytes. The pairs are copied raw, never
        // parsed.
        byte[] pairs = new byte[in.readInt() * 16];
        in.readFully(pairs);
        // The dump goes to memory first so that its length can be written in front of it.
        ByteArrayOutputStream threads = new ByteArrayOutputStream();
        threadDump.write(new DataOutputStream(threads));
        // Closing the stream finishes the gzip trailer; without the close the file would not be a
        // complete gzip stream.
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            // The first marker alone is the file's start section; the second opens the version
            // section.
            out.writeInt(MARKER);
            out.writeInt(MARKER);
            out.writeInt(version);
            out.writeInt(MARKER);
            // The count is recomputed from the bytes read, so it matches what the agent sent.
            out.writeInt(pairs.length / 16);
            out.write(pairs);
            out.writeInt(MARKER);
            out.writeInt(threads.size());
            threads.writeTo(out);
            out.writeInt(MARKER);
            // The length is a long because a heap file can exceed int range. Without a heap file,
            // 0 is written and no bytes follow.
            out.writeLong(heapFile == null ? 0 : heapFile.length());
            if (heapFile != null) {
                Files.copy(heapFile.toPath(), out);
            }
            // A closing marker with nothing after it ends the file.
            out.writeInt(MARKER);
        }
    }

    public File getFile() {
        return file;
    }

    /** The analysis directory that was moved aside when the analysis was saved beside the file. */
    public void setBackupFile(File backupFile) {
        this.backupFile = backupFile;
    }
}
