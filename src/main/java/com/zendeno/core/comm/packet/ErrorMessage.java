/*
 * Carries a heap view or a failure back to the caller. Locally it is built through one of its
 * constructors, which set a view, a failure or a rejection reason with a backup file. From the
 * agent it is read as a set of ids, which setFilter later pairs with the view those ids selected.
 */
package com.zendeno.core.comm.packet;

import com.zendeno.core.comm.FailureReason;
import com.zendeno.core.comm.internal.DataReader;
import com.zendeno.core.heap.ObjectIndex;
import com.zendeno.core.util.collection.set.LongHashSet;
import com.zendeno.core.util.collection.set.LongSet;

import java.io.File;
import java.io.IOException;

/**
 * The answer that carries a heap view: the root view, a query's new view, or a failure. From the
 * agent it carries the ids a deferred query selected: int count (-1 for none), then the ids.
 */
public class ErrorMessage extends CommandResponse {
    private ObjectIndex index;
    private FailureReason failureReason;
    private File backupFile;
    private boolean outOfMemory;
    private boolean failed;
    private Throwable error;
    private LongSet idSet;

    public ErrorMessage() {
    }

    /**
     * Only the failure flag is set; error, index and reason stay null.
     */
    public ErrorMessage(boolean failed) {
        this.failed = failed;
    }

    /**
     * A throwable always marks the answer as failed.
     */
    public ErrorMessage(Throwable error) {
        this.error = error;
        this.failed = true;
    }

    public ErrorMessage(ObjectIndex index) {
        this.index = index;
    }

    /**
     * Used when a saved analysis was not reused: failureReason says why and backupFile is where
     * the old one was moved.
     */
    public ErrorMessage(ObjectIndex index, FailureReason failureReason, File backupFile, boolean outOfMemory) {
        this.index = index;
        this.failureReason = failureReason;
        this.backupFile = backupFile;
        this.outOfMemory = outOfMemory;
    }

    public void read(DataReader in) throws IOException {
        super.read(in);
        int count = in.readInt();
        // Any negative count, not just -1, leaves idSet null, so getIdSet tells "none" apart from
        // an empty selection.
        if (count >= 0) {
            // Sized to count. Repeated ids collapse, so the set may end up smaller than count.
            idSet = new LongHashSet(count);
            for (int i = 0; i < count; ++i) {
                idSet.add(in.readLong());
            }
        }
    }

    public LongSet getIdSet() {
        return idSet;
    }

    /** Sets the view that the agent's ids selected. */
    public void setFilter(ObjectIndex index) {
        this.index = index;
    }

    public ObjectIndex getIndex() {
        return index;
    }

    public FailureReason getFailureReason() {
        return failureReason;
    }

    public File getBackupFile() {
        return backupFile;
    }
}
