/*
 * Pairs a failure with an output file that may be null, and shows both as one string.
 */
package com.zendeno.core.comm.packet;

import java.io.File;

/**
 * The payload of an ERROR event: the failure, and the output file that was being written.
 */
public class ThrowablePayload {
    private final Throwable throwable;
    private final File file;

    public ThrowablePayload(Throwable throwable, File file) {
        this.throwable = throwable;
        this.file = file;
    }

    public String toString() {
        // With a file out.snp this gives the throwable's text followed by " (out.snp)"; with a
        // null file it gives only the throwable's text.
        return throwable + (file == null ? "" : " (" + file + ")");
    }
}
