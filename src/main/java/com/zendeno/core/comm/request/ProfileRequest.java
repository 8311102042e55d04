/*
 * Writes a profile view request: two flags, the view type id, a filter and a context that may each
 * be absent, and the configuration through Request.writeConfig. It reuses Request's
 * package-private helpers, so the shared parts are encoded the same way in both requests.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.config.ProfileConfig;
import com.zendeno.core.config.ProfileConfig.ProfileOption;
import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;
import java.util.List;

/**
 * A view request limited by a filter and seen in a context. Filter, configuration, options and
 * context may be null.
 */
public class ProfileRequest implements CommandData {
    private boolean live;
    private ViewType viewType;
    private Filter filter;
    private ProfileConfig profileConfig;
    private List<ProfileOption> profileOptions;
    private boolean refresh;
    private Context context;

    public ProfileRequest(boolean live, ViewType viewType, Filter filter, ProfileConfig profileConfig, List<ProfileOption> profileOptions, boolean refresh, Context context) {
        this.live = live;
        this.viewType = viewType;
        this.filter = filter;
        this.profileConfig = profileConfig;
        this.profileOptions = profileOptions;
        this.refresh = refresh;
        this.context = context;
    }

    /**
     * Writes the live flag, the view type id, the optional filter, the configuration and options
     * as Request does, the refresh flag, then the optional context.
     */
    public void write(MessageOutput messageOutput) throws IOException {
        messageOutput.writeBoolean(this.live);
        // viewType is read here without a check, so a null view type throws NullPointerException
        // at write time.
        messageOutput.writeInt(this.viewType.getId());
        // A null filter writes only false; otherwise true is written, then the filter's id count
        // and ids.
        Request.writeOptional(messageOutput, this.filter);
        Request.writeConfig(messageOutput, this.profileConfig, this.profileOptions);
        messageOutput.writeBoolean(this.refresh);
        // The context is written last. A null context writes just false, whereas Request reads its
        // thread state id directly and cannot take null.
        Request.writeOptional(messageOutput, this.context);
    }
}
