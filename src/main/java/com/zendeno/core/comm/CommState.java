/*
 * Lists the agent's communication states and maps a received ordinal back to one.
 */
package com.zendeno.core.comm;

/**
 * The agent's communication state, sent as its ordinal.
 */
public enum CommState {
    INITIAL;

    /**
     * Only 0 is valid, giving INITIAL; any other value, including negative ones, throws
     * IllegalArgumentException.
     */
    public static CommState fromValue(int value) {
        if (value < 0 || value >= values().length) {
            throw new IllegalArgumentException("no comm state with value " + value);
        }
        return values()[value];
    }
}
