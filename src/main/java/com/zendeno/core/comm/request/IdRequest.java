/*
 * Command data that writes one long id. ObjectListRequest extends it and adds its own fields after
 * that id.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

/**
 * A heap command about one object or class, given by its id or table index.
 */
public class IdRequest implements CommandData {
    private long id;

    public IdRequest(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    public void write(MessageOutput messageOutput) throws IOException {
        messageOutput.writeLong(this.id);
    }
}
