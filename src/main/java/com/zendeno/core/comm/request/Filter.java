/*
 * Wraps a set of sub-location ids and writes them through Request.writeIds. ProfileRequest sends
 * it as an optional field.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;
import java.util.Set;

/**
 * The sub-locations a profile request is limited to.
 */
public class Filter implements CommandData {
    private Set<Long> ids;

    /**
     * The set is kept by reference, not copied, so changes made to it before write are what gets
     * sent.
     */
    public Filter(Set<Long> ids) {
        this.ids = ids;
    }

    /**
     * Writes the id count, then each id as a long; null is sent as count 0.
     */
    public void write(MessageOutput messageOutput) throws IOException {
        Request.writeIds(messageOutput, this.ids);
    }
}
