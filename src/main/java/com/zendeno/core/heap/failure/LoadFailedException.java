/*
 * An IOException that also records, in milliseconds since the epoch, when it was created.
 */
package com.zendeno.core.heap.failure;

import java.io.IOException;

/**
 * A heap file that could not be loaded, and when that was found.
 */
public class LoadFailedException extends IOException {
    /**
     * Set by the field initializer, at construction, not when it is caught.
     */
    private final long failedTime = System.currentTimeMillis();

    public LoadFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public long getFailedTime() {
        return failedTime;
    }
}
