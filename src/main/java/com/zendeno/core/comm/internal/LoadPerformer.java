/*
 * Is the base of a snapshot loader: a subclass runs it on its own thread, receives the agent's
 * answer in snapshotLoaded, and publishes the opened heap through setHeapDump. The file, the
 * connection and the section count are fixed at construction; each performer has its own
 * JavaCollector for the native load.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.JavaCollector;
import com.zendeno.core.comm.packet.CommandHandler;
import com.zendeno.core.heap.HeapSnapshot;

import java.io.File;
import java.io.IOException;

/**
 * Loads a snapshot file on its own thread and hands the opened heap to the connection.
 */
public abstract class LoadPerformer implements Runnable {
    protected final File file;
    protected final AgentCommunication agentCommunication;
    /**
     * A new collector per performer, so two loads never share one.
     */
    protected final JavaCollector javaCollector = new JavaCollector();
    /**
     * Passed through unchanged to the loader as usedSections.
     */
    private final int usedSections;

    protected LoadPerformer(File file, AgentCommunication agentCommunication, int usedSections) {
        this.file = file;
        this.agentCommunication = agentCommunication;
        this.usedSections = usedSections;
    }

    public File getFile() {
        return file;
    }

    public int getUsedSections() {
        return usedSections;
    }

    /**
     * Checks only the file this performer was made for.
     */
    public boolean checkSnapshot() {
        return SnapshotLoader.isValidSnapshot(file);
    }

    /** Sets the connection's heap; null (a failed load) wakes whoever waits for it. */
    protected void setHeapDump(HeapSnapshot heapDump) {
        // This is the only way a performer hands a heap to the connection.
        agentCommunication.setHandler(heapDump);
    }

    /**
     * Called with the decoded LOAD answer, which a subclass turns into the opened heap.
     */
    public abstract void snapshotLoaded(CommandHandler handler) throws IOException;

    /**
     * Hands the snapshot to the agent's loader, which serves it on the port and writes the heap
     * to tempDump. The paths are '\0'-terminated bytes.
     */
    protected boolean loadSnapshot(byte[] file, int port, int usedSections, JavaCollector collector, byte[] outputFile,
            byte[] tempDump) {
        // The byte paths are passed through as given, so the caller must have added the '\0'
        // terminators. The boolean is the collector's own success flag.
        return collector.loadSnapshot(file, port, usedSections, outputFile, tempDump);
    }
}
