/*
 * Base for heap commands that write an int target id. Each subclass calls super.write before
 * writing its own fields, so the id always comes first in the message.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

/**
 * A heap command aimed at one target, usually a view id. It is written as that id; subclasses
 * append their own fields.
 */
public class TypedMessage implements CommandData {
    private int id;

    public TypedMessage(int id) {
        this.id = id;
    }

    public int getTargetId() {
        return this.id;
    }

    public void write(MessageOutput messageOutput) throws IOException {
        // Writes only the id, so a plain TypedMessage sends nothing more than one int.
        messageOutput.writeInt(this.id);
    }
}
