/*
 * Describes one item-list entry and writes it to a MessageOutput. The entry is a record type plus
 * a class id, so the agent can match records by type, narrowed to one class unless the id is 0.
 */
package com.zendeno.core.config;

import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageOutput;
import com.zendeno.core.model.RecordType;
import java.io.IOException;

/**
 * One entry of an item list: a record type and a class id, 0 meaning any class.
 */
public class ProfileEntry implements CommandData {
    private RecordType type;
    private long classId;

    public ProfileEntry(RecordType type, long classId) {
        this.type = type;
        this.classId = classId;
    }

    public RecordType getType() {
        return this.type;
    }

    public long getClassId() {
        return this.classId;
    }

    /**
     * Writes the type's ordinal as a byte, then the class id as a long.
     */
    public void write(MessageOutput messageOutput) throws IOException {
        // The type goes out as its ordinal, so the order of the RecordType constants is part of
        // the wire format, and reordering them changes what the agent reads.
        messageOutput.writeByte(this.type.ordinal());
        messageOutput.writeLong(this.classId);
    }
}
