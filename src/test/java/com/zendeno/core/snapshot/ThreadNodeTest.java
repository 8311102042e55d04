/*
 * Checks how ThreadNode merges the stack-id lists of successive descriptors for one thread, and
 * how clampIndex locates a time among sorted interval starts.
 */
package com.zendeno.core.snapshot;

import static org.junit.Assert.*;

import com.zendeno.core.model.ThreadDescriptor;

import org.junit.Test;

public class ThreadNodeTest {

    @Test
    public void mergesStacksSkippingARepeatAndStopsAtTerminator() {
        ThreadNode node = new ThreadNode(new ThreadDescriptor(1L, "t", new int[] {4, 7}, new int[] {0, 10}));

        ThreadDescriptor next = new ThreadDescriptor(1L, "t", new int[] {7, 9, -1, 5}, new int[] {20, 30, 40, 50});
        // The leading 7 repeats the last stack already held and is skipped, 9 is added, and the -1
        // ends the merge, so 5 is dropped; the call also sets the passed descriptor's end time.
        node.setDescriptor(next);
        assertArrayEquals(new int[] {4, 7, 9}, node.getStackIdList().elements());
        assertEquals(400000L, next.getEndTime());

        // Once the terminator has been seen, a later descriptor adds nothing.
        node.setDescriptor(new ThreadDescriptor(1L, "t", new int[] {11}, new int[] {60}));
        assertArrayEquals(new int[] {4, 7, 9}, node.getStackIdList().elements());
    }

    @Test
    public void clampIndexFindsTheIntervalHoldingATime() {
        ThreadNode node = new ThreadNode(1L);
        int[] starts = {0, 10, 20, 30};
        // A time equal to a start belongs to that interval, a time between starts belongs to the
        // earlier one, and a time before all starts clamps to 0.
        assertEquals(1, node.clampIndex(10, starts, 4));
        assertEquals(1, node.clampIndex(15, starts, 4));
        assertEquals(0, node.clampIndex(-5, starts, 4));
    }
}
