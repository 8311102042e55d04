/*
 * Holds the same sample count and interval as the count request, but builds on ProfileRequest with
 * a filter, a refresh flag and a context instead of sub-location ids and a thread state.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.config.ProfileConfig;
import com.zendeno.core.config.ProfileConfig.ProfileOption;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;
import java.util.List;

public class SampleIntervalRequest extends ProfileRequest {
    private int sampleCount;
    private int sampleInterval;

    /**
     * The parameters take the interval before the count, while write sends the count first. For
     * example, (..., 200, 5000) writes 5000 and then 200.
     */
    public SampleIntervalRequest(boolean live, ViewType viewType, Filter filter, ProfileConfig profileConfig, List<ProfileOption> profileOptions, boolean refresh, Context context, int sampleInterval, int sampleCount) {
        super(live, viewType, filter, profileConfig, profileOptions, refresh, context);
        this.sampleCount = sampleCount;
        this.sampleInterval = sampleInterval;
    }

    public SampleIntervalRequest(boolean live, ViewType viewType, Filter filter, ProfileConfig profileConfig, List<ProfileOption> profileOptions, boolean refresh, Context context, boolean wallClock) {
        // The interval is always 0 here. The sample count is 10000 when wallClock is set,
        // otherwise 0.
        this(live, viewType, filter, profileConfig, profileOptions, refresh, context, 0, wallClock ? 10000 : 0);
    }

    public void write(MessageOutput messageOutput) throws IOException {
        // Count and then interval follow the profile request fields. Swapping these two writes
        // would change the byte layout.
        super.write(messageOutput);
        messageOutput.writeInt(this.sampleCount);
        messageOutput.writeInt(this.sampleInterval);
    }
}
