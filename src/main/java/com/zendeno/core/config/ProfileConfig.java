/*
 * Sends a profiling configuration to the agent as a single int id; its nested ProfileOption sends
 * one option the same way, as an int id followed by its value.
 */
package com.zendeno.core.config;

import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

/**
 * A profiling configuration, sent by its id.
 */
public class ProfileConfig implements CommandData {
    private int id;

    public ProfileConfig(int id) {
        this.id = id;
    }

    /**
     * Only the id goes on the wire, so the receiver must already know the configuration behind it.
     */
    public void write(MessageOutput messageOutput) throws IOException {
        messageOutput.writeInt(this.id);
    }

    /**
     * One option of a profile: its id and its value as text.
     */
    public static class ProfileOption implements CommandData {
        private int id;
        private String value;

        public ProfileOption(int id, String value) {
            this.id = id;
            this.value = value;
        }

        /**
         * The int must come before the UTF string; the reader takes them in this order.
         */
        public void write(MessageOutput messageOutput) throws IOException {
            messageOutput.writeInt(this.id);
            messageOutput.writeUTF(this.value);
        }
    }
}
