/*
 * Extends the base request with allocation-tree options and writes them after the base fields. The
 * base constructor gets null for its profile options.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.config.ProfileConfig;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;
import java.util.Set;

public class AllocTreeRequest extends Request {
    private Settings settings;
    private boolean includeGced;
    private boolean includeClasses;

    public AllocTreeRequest(boolean live, ViewType viewType, Set<Long> subLocationIds, ProfileConfig profileConfig, ThreadState threadState, Settings settings, boolean includeGced, boolean includeClasses) {
        super(live, viewType, subLocationIds, profileConfig, null, threadState);
        this.settings = settings;
        this.includeGced = includeGced;
        this.includeClasses = includeClasses;
    }

    public void write(MessageOutput messageOutput) throws IOException {
        // Base fields go first. The enabled flag, the mode id, includeGced and includeClasses
        // follow in this fixed order, so a reader must use the same layout.
        super.write(messageOutput);
        messageOutput.writeBoolean(this.settings.isEnabled());
        messageOutput.writeInt(this.settings.getMode().getId());
        messageOutput.writeBoolean(this.includeGced);
        messageOutput.writeBoolean(this.includeClasses);
    }
}
