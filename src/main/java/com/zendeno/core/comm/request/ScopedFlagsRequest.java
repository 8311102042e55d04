/*
 * Appends two booleans, classes first and then GCed objects, to a profile request built with null
 * profile options.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.config.ProfileConfig;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

public class ScopedFlagsRequest extends ProfileRequest {
    private boolean includeClasses;
    private boolean includeGced;

    public ScopedFlagsRequest(boolean live, ViewType viewType, Filter filter, ProfileConfig profileConfig, boolean refresh, Context context, boolean includeClasses, boolean includeGced) {
        super(live, viewType, filter, profileConfig, null, refresh, context);
        this.includeClasses = includeClasses;
        this.includeGced = includeGced;
    }

    public void write(MessageOutput messageOutput) throws IOException {
        super.write(messageOutput);
        // Here the classes flag comes before the GCed flag, the reverse of the order
        // AllocTreeRequest uses for the same two flags.
        messageOutput.writeBoolean(this.includeClasses);
        messageOutput.writeBoolean(this.includeGced);
    }
}
