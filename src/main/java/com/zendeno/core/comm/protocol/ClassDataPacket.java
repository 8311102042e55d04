/*
 * Exposes one shared Allocator through a static accessor, and each allocate call on it returns a
 * new SampleFrame.
 */
package com.zendeno.core.comm.protocol;

import com.zendeno.core.model.SampleFrame;

public class ClassDataPacket {

    /**
     * One instance serves every caller, and since Allocator has no fields it keeps no state
     * between calls.
     */
    private static final Allocator ALLOCATOR = new Allocator();

    public static Allocator allocator() {
        return ALLOCATOR;
    }

    /**
     * Makes the sample frames a stream is read into.
     */
    public static class Allocator {

        public SampleFrame allocate() {
            return new SampleFrame();
        }
    }
}
