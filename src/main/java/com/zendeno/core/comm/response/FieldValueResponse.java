/*
 * A command response pairing one HeapItem with a class map keyed by long id. Both are set in the
 * constructor and returned unchanged.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.util.collection.map.LongMap;

/**
 * The field values of a view, resolved or raw. The class map names the classes the item refers to.
 */
public class FieldValueResponse extends CommandResponse {
    private final HeapItem item;
    /**
     * Kept with the item so the class ids it refers to can be looked up as HeapClass entries
     * without another request.
     */
    private final LongMap<HeapClass> classMap;

    public FieldValueResponse(HeapItem item, LongMap<HeapClass> classMap) {
        this.item = item;
        this.classMap = classMap;
    }

    public HeapItem getItem() {
        return item;
    }

    public LongMap<HeapClass> getClassMap() {
        return classMap;
    }
}
