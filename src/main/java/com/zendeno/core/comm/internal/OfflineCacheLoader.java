/*
 * Presents a saved offline file as a live connection, so the base SnapshotConnection flow can run
 * without a peer. Opening, closing and the version handshake all succeed with no network work, and
 * the load itself is handed to a HeapDumpLoader. Every command is accepted for local handling:
 * RESYNC and HANDLER are answered here, and all others go to the base class.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.client.ConnectionConfig;
import com.zendeno.core.comm.packet.CommandHandler;
import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.heap.HandlerContext;
import com.zendeno.core.heap.failure.LoadFailedException;
import com.zendeno.core.snapshot.ThreadDump;

import java.io.File;
import java.io.IOException;

public class OfflineCacheLoader extends SnapshotConnection {

    public OfflineCacheLoader(
            ConnectionConfig config,
            CommOutput output,
            File offlineFile,
            int offlineFlags,
            ThreadDump initialThreadDump,
            File outputFile
    ) {
        super(config, output, offlineFile, offlineFlags, initialThreadDump, outputFile);
    }

    protected LoadPerformer createLoadPerformer(File offlineFile, int offlineFlags, File outputFile) {
        return new HeapDumpLoader(offlineFile, this, getOutput(), offlineFlags, offlineFile);
    }

    protected void initLocalDefaults() {}

    protected boolean openConnection() {
        return true;
    }

    protected void closeConnection() {}

    public boolean isEncrypted() {
        return false;
    }

    protected boolean canHandleLocally(CommandEnvelope commandEnvelope) {
        return true;
    }

    protected boolean handshakeVersion() throws IOException {
        return true;
    }

    protected void negotiateSession() throws IOException {
        // The version is read from the handler returned by getHandler instead of being agreed with
        // a remote side.
        protocolVersion = getHandler().getVersion();
    }

    public long getSessionTime() {
        HandlerContext handler = getHandler();
        // When loading failed, the handler is a LoadFailedException, and its failure time is
        // reported in place of the normal session time.
        if (handler instanceof LoadFailedException) {
            return ((LoadFailedException)handler).getFailedTime();
        }
        return super.getSessionTime();
    }

    protected CommandResponse handleLocally(CommandEnvelope commandEnvelope) throws IOException {
        // RESYNC is answered by calling performInitialRead, and null is returned because there is
        // no response object.
        if (commandEnvelope.commandType == MessageType.RESYNC) {
            performInitialRead();
            return null;
        }
        if (commandEnvelope.commandType == MessageType.HANDLER) {
            this.getResponseTime();
            // The response wraps this connection together with the current handler field.
            return new CommandHandler(this, handler);
        }
        return super.handleLocally(commandEnvelope);
    }
}
