/*
 * Is the single callback through which a connection reports to its caller.
 */
package com.zendeno.core.comm.client;

/**
 * The caller's side of a connection: it receives every event the connection raises.
 */
public interface ConnectionConfig {
    /**
     * Receives state changes, answers and progress alike; the event's type tells which.
     */
    void handleEvent(AgentEvent event);
}
