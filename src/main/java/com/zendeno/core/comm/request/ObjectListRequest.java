/*
 * Extends IdRequest with a capacity, a filtered flag and optional filter ids. write appends these
 * after the long id, and the getters return the same values.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;
import java.util.Collection;

/**
 * Asks for the references of one object. Unfiltered it lists the referrers; filtered it lists
 * the outgoing references, limited to filterIds unless those are null. At most capacity entries
 * are listed.
 */
public class ObjectListRequest extends IdRequest {
    private int capacity;
    private boolean filtered;
    private Collection<Long> filterIds;

    public ObjectListRequest(long id, int capacity, boolean filtered, Collection<Long> filterIds) {
        super(id);
        this.capacity = capacity;
        this.filtered = filtered;
        this.filterIds = filterIds;
    }

    public int getCapacity() {
        return this.capacity;
    }

    public boolean isFiltered() {
        return this.filtered;
    }

    public Collection<Long> getFilterIds() {
        return this.filterIds;
    }

    /**
     * After the id this writes the capacity, the filtered flag, whether there are filter ids, then
     * the ids if there are.
     */
    public void write(MessageOutput messageOutput) throws IOException {
        // IdRequest's long id must come first, because the fields below are read after it.
        super.write(messageOutput);
        messageOutput.writeInt(this.capacity);
        messageOutput.writeBoolean(this.filtered);
        // This presence flag lets a null list be told apart from an empty one, which writeIds
        // alone would send the same way. For example, null writes false and nothing more, while an
        // empty list writes true and then count 0.
        messageOutput.writeBoolean(this.filterIds != null);
        if (this.filterIds != null) {
            Request.writeIds(messageOutput, this.filterIds);
        }
    }
}
