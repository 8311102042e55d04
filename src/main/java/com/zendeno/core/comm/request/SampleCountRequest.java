/*
 * Extends the base request with a sample count and a sample interval in microseconds, both written
 * as ints after the base fields. The second constructor derives both values from a wall-clock
 * flag.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.config.ProfileConfig;
import com.zendeno.core.config.ProfileConfig.ProfileOption;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;
import java.util.List;
import java.util.Set;

public class SampleCountRequest extends Request {
    private int sampleCount;
    private int sampleInterval;

    /**
     * The parameters take the interval before the count, but write sends the count first. A call
     * ending (..., 50, 1000) stores interval 50 and count 1000, then writes 1000 followed by 50.
     */
    public SampleCountRequest(boolean live, ViewType viewType, Set<Long> subLocationIds, ProfileConfig profileConfig, List<ProfileOption> profileOptions, ThreadState threadState, int sampleIntervalUs, int sampleCount) {
        super(live, viewType, subLocationIds, profileConfig, profileOptions, threadState);
        this.sampleCount = sampleCount;
        this.sampleInterval = sampleIntervalUs;
    }

    /**
     * Delegates with interval 0 and a sample count of 10000 for wall-clock, otherwise 0.
     */
    public SampleCountRequest(boolean live, ViewType viewType, Set<Long> subLocationIds, ProfileConfig profileConfig, List<ProfileOption> profileOptions, ThreadState threadState, boolean wallClock) {
        this(live, viewType, subLocationIds, profileConfig, profileOptions, threadState, 0, wallClock ? 10000 : 0);
    }

    public void write(MessageOutput messageOutput) throws IOException {
        super.write(messageOutput);
        messageOutput.writeInt(this.sampleCount);
        messageOutput.writeInt(this.sampleInterval);
    }
}
