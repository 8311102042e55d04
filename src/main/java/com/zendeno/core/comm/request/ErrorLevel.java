/*
 * Maps the agent's integer error levels to constants by a linear search over values().
 */
package com.zendeno.core.comm.request;

/**
 * The agent's error level, sent as its value.
 */
public enum ErrorLevel {
    DEFAULT(0);

    private final int value;

    ErrorLevel(int value) {
        this.value = value;
    }

    /**
     * An unknown value throws AssertionError instead of returning null.
     */
    public static ErrorLevel fromValue(int value) {
        for (ErrorLevel level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        // DEFAULT(0) is the only constant, so any other value ends here. For example, fromValue(3)
        // throws with 3 in the message.
        throw new AssertionError("no error level with value " + value + " found");
    }
}
