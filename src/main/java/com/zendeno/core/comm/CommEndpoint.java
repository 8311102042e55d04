/*
 * Holds the switch that turns on printing of sent and received traffic for the agent link.
 */
package com.zendeno.core.comm;

/**
 * One end of the link to a profiling agent. DEBUG (system property zendeno.debugComm) makes the
 * link print what it sends and reads.
 */
public interface CommEndpoint {
    /**
     * Boolean.getBoolean is read once, when the interface is initialised. It is true only if the
     * property equals "true", ignoring case.
     */
    boolean DEBUG = Boolean.getBoolean("zendeno.debugComm");
}
