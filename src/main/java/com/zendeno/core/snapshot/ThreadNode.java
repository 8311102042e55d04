/*
 * Binds a thread descriptor to the stack sequence kept by ThreadBase. Setting a descriptor renames
 * the node and merges the descriptor's stack ids and times into the stored list. shouldStop
 * records an end time when it meets the terminator id, and chooseStack and clampIndex work over
 * the freqPrefix arrays.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.ThreadDescriptor;
import com.zendeno.core.model.Clock;

import java.io.DataOutput;
import java.io.IOException;

public class ThreadNode extends ThreadBase {

    private boolean stopped;
    private ThreadDescriptor descriptor;

    public ThreadNode(ThreadDescriptor descriptor) {
        super(descriptor.getThreadName());

        this.setDescriptor(descriptor);
    }

    public ThreadNode(Long id) {
        this(new ThreadDescriptor(id, "unknown"));
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(descriptor.getThreadId());
        super.write(out);
    }

    /**
     * Once the terminator id is seen, it stores an end time of freq*10000 and returns false on
     * every later call; before that, it returns true for any index other than topStackId.
     */
    protected boolean shouldStop(int index, int topStackId, int freq) {
        if (stopped) {
            return false;
        }
        if (index == Clock.Timer.terminatorId()) {
            stopped = true;
            descriptor.setEndTime(freq * 10000L);
            return false;
        } else {
            return index != topStackId;
        }
    }

    public synchronized void setDescriptor(ThreadDescriptor descriptor) {
        this.descriptor = descriptor;

        this.setName(descriptor.getThreadName());

        // Skip the first stack if it continues the last one already recorded
        int[] stackIds = descriptor.getStackIds();
        int[] stackFreqs = descriptor.getStackTimes();
        int shortenIndex = 0;
        int pathLen = getStackIdList().size();
        if (pathLen > 0 && stackIds.length > 0) {
            int[] path = getStackIdList().elements();
            // For example, stored ids [4,9] and new ids [9,3] give shortenIndex 1.
            if (path[pathLen - 1] == stackIds[0]) {
                shortenIndex = 1;
            }
        }
        mergeStacks(stackIds, stackFreqs, shortenIndex);
    }

    public ThreadDescriptor getDescriptor() {
        return descriptor;
    }

    protected int chooseStack(int index, int[] stackIds, int[] freqPrefix) {
        // Falls back to stackIds[index] when index+2 is past the end or its entry is 0. Otherwise
        // the larger span wins, with ties going to the next id; for {0,5,7}, 5 > 2 picks
        // stackIds[0].
        if (index > freqPrefix.length - 3 || freqPrefix[index + 2] == 0) {
            return stackIds[index];
        }

        if (freqPrefix[index + 1] - freqPrefix[index] > freqPrefix[index + 2] - freqPrefix[index + 1]) {
            return stackIds[index];
        } else {
            return stackIds[index + 1];
        }
    }

    public int clampIndex(int i, int[] freqPrefix, int maxFreq) {
        int in = ArrayUtil.binarySearch(freqPrefix, i, maxFreq);
        // -in-2 turns a negative search result such as -4 into 2 before it is clamped into
        // 0..maxFreq.
        if (in < 0) {
            in = -in - 2;
        }
        in = Math.max(0, in);
        in = Math.min(in, maxFreq);
        return in;
    }
}
