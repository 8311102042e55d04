/*
 * Writes the view target int from TypedMessage and then the class id as a long, with no type code
 * byte between them.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

/**
 * Asks for the instances of one class within a view.
 */
public class InstanceListRequest extends TypedMessage {
    private long classId;

    public InstanceListRequest(int id, long classId) {
        super(id);
        this.classId = classId;
    }

    public long getClassId() {
        return this.classId;
    }

    public void write(MessageOutput messageOutput) throws IOException {
        // For example, view 7 and class 42 write int 7 and then long 42.
        super.write(messageOutput);
        messageOutput.writeLong(this.classId);
    }
}
