/*
 * Writes a view request and holds the static helpers the other request classes share. writeIds
 * handles id lists, writeOptional handles command data that may be null, and writeConfig handles a
 * configuration with its options. Each helper writes a presence flag or a count before the values,
 * so the reader knows what follows.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.config.ProfileConfig;
import com.zendeno.core.config.ProfileConfig.ProfileOption;
import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A view request. The profile configuration and its options may be null.
 */
public class Request implements CommandData {
    private boolean live;
    private ViewType viewType;
    private Set<Long> subLocationIds;
    private ProfileConfig profileConfig;
    private List<ProfileOption> profileOptions;
    /**
     * Must not be null, because write reads its id directly; ProfileRequest's context is the one
     * that may be absent.
     */
    private ThreadState threadState;

    public Request(boolean live, ViewType viewType, Set<Long> subLocationIds, ProfileConfig profileConfig, List<ProfileOption> profileOptions, ThreadState threadState) {
        this.live = live;
        this.viewType = viewType;
        this.subLocationIds = subLocationIds;
        this.profileConfig = profileConfig;
        this.profileOptions = profileOptions;
        this.threadState = threadState;
    }

    /**
     * Writes the live flag, the view type id, the sub-location ids, the profile configuration and
     * its options (see writeConfig), then the thread state id.
     */
    public void write(MessageOutput messageOutput) throws IOException {
        messageOutput.writeBoolean(this.live);
        messageOutput.writeInt(this.viewType.getId());
        writeIds(messageOutput, this.subLocationIds);
        writeConfig(messageOutput, this.profileConfig, this.profileOptions);
        messageOutput.writeInt(this.threadState.getId());
    }

    /**
     * Writes the id count, then each id as a long. Null is sent as count 0, like an empty
     * collection.
     */
    static void writeIds(MessageOutput messageOutput, Collection<Long> ids) throws IOException {
        // For example, ids {3, 9} write int 2, then long 3 and long 9; null and an empty
        // collection both write only int 0.
        messageOutput.writeInt(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (Long id : ids) {
                // Unboxing a null element throws NullPointerException, so the collection must hold
                // no nulls.
                messageOutput.writeLong(id);
            }
        }
    }

    /**
     * Writes whether the data is there, then the data's own encoding if it is.
     */
    static void writeOptional(MessageOutput messageOutput, CommandData data) throws IOException {
        // The flag lets the reader skip the data's fields when the data is absent.
        messageOutput.writeBoolean(data != null);
        if (data != null) {
            data.write(messageOutput);
        }
    }

    /**
     * Writes the configuration as an optional, then the option count and each option. Null
     * options are sent as count 0.
     */
    static void writeConfig(MessageOutput messageOutput, ProfileConfig profileConfig, List<ProfileOption> profileOptions) throws IOException {
        // A null configuration writes only false; otherwise the configuration writes itself after
        // true.
        writeOptional(messageOutput, profileConfig);
        messageOutput.writeInt(profileOptions == null ? 0 : profileOptions.size());
        if (profileOptions != null) {
            for (ProfileOption option : profileOptions) {
                // Each option writes its own encoding, and the count written before them tells the
                // reader how many follow.
                option.write(messageOutput);
            }
        }
    }
}
