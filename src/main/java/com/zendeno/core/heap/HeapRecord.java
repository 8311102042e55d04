/*
 * Gives ObjectIndex.add the four things it counts for each record: class, type, size and position.
 * RawRecord implements it from the header saved ahead of each reference list.
 */
package com.zendeno.core.heap;

import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.RecordType;

/**
 * A record of the heap: its class, type, agent-side id (0 for none) and shallow size.
 */
public interface HeapRecord {
    HeapClass getHeapClass();

    RecordType getType();

    long getPosition();

    int getSize();
}
