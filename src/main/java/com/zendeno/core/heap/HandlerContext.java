/*
 * Lets command handlers ask the connection for the protocol version and the heap file's format
 * version, without depending on the concrete heap type.
 */
package com.zendeno.core.heap;

/**
 * What a connection asks of the heap that answers its commands.
 */
public interface HandlerContext {
    int getProtocolVersion();

    /**
     * The heap file's format version.
     */
    int getVersion();
}
