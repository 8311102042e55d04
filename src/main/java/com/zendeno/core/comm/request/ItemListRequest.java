/*
 * A message that can only be sent: it carries a list of profile entries and a detailed flag,
 * tagged with type code 3 after the parent's header. read always throws, so this class never
 * decodes one.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.config.ProfileEntry;
import com.zendeno.core.comm.CommInput;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;
import java.util.List;

public class ItemListRequest extends TypedMessage {
    private static final int TYPE_CODE = 3;
    private List<ProfileEntry> items;
    private boolean detailed;

    public ItemListRequest(int id, List<ProfileEntry> items, boolean detailed) {
        super(id);
        this.items = items;
        this.detailed = detailed;
    }

    public void read(CommInput commInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(MessageOutput messageOutput) throws IOException {
        super.write(messageOutput);
        messageOutput.writeByte(TYPE_CODE);
        messageOutput.writeBoolean(this.detailed);
        // A null list is written as size 0. Otherwise the size is written as a short, followed by
        // each entry, which writes itself through ProfileEntry.write.
        if (this.items == null) {
            messageOutput.writeShort(0);
        } else {
            messageOutput.writeShort(this.items.size());
            for (ProfileEntry item : this.items) {
                item.write(messageOutput);
            }
        }

    }

    public List<ProfileEntry> getItems() {
        return this.items;
    }

    public boolean isDetailed() {
        return this.detailed;
    }
}
