/*
 * Declares the two callbacks around a thread dump's life, each of which may fail with an
 * IOException.
 */
package com.zendeno.core.snapshot;

import java.io.IOException;

/**
 * Told when a thread dump has been read or finished, and asked to fill one before it is written.
 */
public interface ThreadDumpListener {

    void dumpReady(ThreadDump dump) throws IOException;

    void beforeWrite(ThreadDump dump) throws IOException;
}
