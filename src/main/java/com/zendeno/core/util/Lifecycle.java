/*
 * Declares the two ways a held resource is ended, each able to fail with an IOException.
 */
package com.zendeno.core.util;

import java.io.IOException;

/**
 * Something a connection holds and releases: close() ends it, closeIndex() releases its index
 * files.
 */
public interface Lifecycle {
    void close() throws IOException;

    void closeIndex() throws IOException;
}
