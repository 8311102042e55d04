/*
 * Supplies, through the nested Timer, the fixed stack id that marks where a thread's stack list
 * ends.
 */
package com.zendeno.core.model;

public class Clock {

    public static class Timer {

        /**
         * The stack id that ends a thread's stack list; the time beside it is the thread's end.
         */
        public static int terminatorId() {
            return -1;
        }
    }
}
