/*
 * apply copies the ids of an ObjectIndex into a list, and write sends them after the target id.
 * Unlike the typed queries, this request writes no type code byte.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.MessageOutput;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.ObjectIndex;
import com.zendeno.core.util.collection.LongCursor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Asks the agent to enrich a view. Before it is sent, apply fills it with the view's ids.
 */
public class EnrichRequest extends TypedMessage {
    private Collection<Long> ids;

    public EnrichRequest(int id) {
        super(id);
    }

    public void apply(ObjectIndex index, HeapSnapshot heap) {
        // The list is presized to the index count, so it does not grow while the cursor is
        // drained.
        List<Long> viewIds = new ArrayList<Long>(index.count());
        LongCursor cursor = index.cursor();
        while (cursor.hasNext()) {
            viewIds.add(cursor.next());
        }
        // Replaces any earlier list, so after a second apply only the latest view's ids are sent.
        this.ids = viewIds;
    }

    /**
     * After the target id this writes the id count and each id; before apply there are none.
     */
    public void write(MessageOutput messageOutput) throws IOException {
        super.write(messageOutput);
        Request.writeIds(messageOutput, this.ids);
    }
}
