/*
 * Lists how the agent was started and maps a received ordinal back to a state.
 */
package com.zendeno.core.comm;

/**
 * How the agent was started, sent as its ordinal in the SESSION_START answer. LOCAL is set here
 * when a snapshot is read with no live agent.
 */
public enum ConnectionState {
    INITIAL, NOWAIT_PENDING, LOCAL;

    /**
     * Checked against the enum's own length: 2 gives LOCAL, while 3 or -1 throws
     * IllegalArgumentException.
     */
    public static ConnectionState fromValue(int value) {
        if (value < 0 || value >= values().length) {
            throw new IllegalArgumentException("no connection state with value " + value);
        }
        return values()[value];
    }
}
