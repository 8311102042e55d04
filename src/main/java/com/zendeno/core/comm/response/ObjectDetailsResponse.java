/*
 * A command response holding one object's HeapItem and the class map its class ids resolve
 * through. Both are final and set only in the constructor.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.util.collection.map.LongMap;

/**
 * An object with its class and field values. The class map names the classes the item refers to.
 */
public class ObjectDetailsResponse extends CommandResponse {
    private final HeapItem item;
    /**
     * Kept by reference, so entries added to the map after construction are visible through
     * getClassMap.
     */
    private final LongMap<HeapClass> classMap;

    public ObjectDetailsResponse(HeapItem item, LongMap<HeapClass> classMap) {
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
