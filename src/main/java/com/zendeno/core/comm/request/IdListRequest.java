/*
 * Writes the base request fields, then a settings id, then a list of integer ids preceded by its
 * length. setIds can replace the list between writes.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public class IdListRequest extends Request {
    private Settings settings;
    private Collection<Integer> ids;

    public IdListRequest(boolean live, ViewType viewType, Set<Long> subLocationIds, ThreadState threadState, Settings settings, Collection<Integer> ids) {
        super(live, viewType, subLocationIds, null, null, threadState);
        this.settings = settings;
        this.ids = ids;
    }

    public void setIds(Collection<Integer> ids) {
        this.ids = ids;
    }

    public void write(MessageOutput messageOutput) throws IOException {
        super.write(messageOutput);
        messageOutput.writeInt(this.settings.getId());
        // A null list is written as count 0, so the bytes are the same as for an empty list.
        if (this.ids == null) {
            messageOutput.writeInt(0);
        } else {
            messageOutput.writeInt(this.ids.size());
            for (Integer id : this.ids) {
                // Each element is unboxed here, so a null entry in the collection throws
                // NullPointerException partway through the write.
                messageOutput.writeInt(id.intValue());
            }
        }

    }
}
