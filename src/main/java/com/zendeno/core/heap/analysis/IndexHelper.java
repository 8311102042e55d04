/*
 * Works out which objects of a loaded heap are live, turns them into view 0, and fills class
 * instance lists from that view. createIndex runs a breadth-first walk from the GC root tasks over
 * the snapshot's references, then indexes the reached objects in table order. findSpecialClasses
 * supplies the class charged to records that carry none. QueryEngine and SearchQuery call it too,
 * so all three attribute objects the same way. build depends on view 0 already existing and does
 * nothing unless retained data is on.
 */
package com.zendeno.core.heap.analysis;

import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.ObjectIndex;
import com.zendeno.core.heap.PendingTask;
import com.zendeno.core.heap.RawRecord;
import com.zendeno.core.heap.RefVisitor;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.RecordType;
import com.zendeno.core.util.collection.LongCursor;
import com.zendeno.core.util.collection.map.LongMap;
import com.zendeno.core.util.collection.set.LongSet;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Builds the heap's views and class instance lists, and finds the classes that stand for records
 * without a class of their own.
 */
public class IndexHelper {
    /**
     * Indexed by RecordType ordinal, so this order must follow the enum's declaration order;
     * DefaultSnapshot maps primitive array types onto the same ordinals.
     */
    private static final String[] SPECIAL_NAMES = { "java.lang.Object", "java.lang.Class", "java.lang.Object[]",
            "boolean[]", "char[]", "float[]", "double[]", "byte[]", "short[]", "int[]", "long[]" };

    /**
     * The class of each record type, by name: java.lang.Class for classes, java.lang.Object[] for
     * object arrays, int[] and the like for primitive arrays, java.lang.Object for instances.
     */
    public static Map<RecordType, HeapClass> findSpecialClasses(LongMap<HeapClass> classMap) {
        Map<RecordType, HeapClass> result = new EnumMap<>(RecordType.class);
        // Every class is tested against every record type. When two classes share a name, the last
        // one met stays in the map. A type with no matching class has no entry, so callers get
        // null for it.
        for (HeapClass klass : classMap.values()) {
            for (RecordType type : RecordType.values()) {
                if (klass.getName().equals(SPECIAL_NAMES[type.ordinal()])) {
                    result.put(type, klass);
                }
            }
        }
        return result;
    }

    /**
     * View 0 built from the retained data: the objects reachable from the GC roots, where an
     * object also keeps its class alive, counted into the class statistics. Objects left out are
     * added to leftOut, when it is given.
     */
    public static ObjectIndex createIndex(final HeapSnapshot heap, LongSet leftOut) throws IOException {
        // reached marks each table index once and queue holds each reached index once, so a queue
        // as long as the table cannot overflow.
        int size = heap.getTableSize();
        final boolean[] reached = new boolean[size];
        final int[] queue = new int[size];
        int tail = 0;
        // Roots become the first queue entries; several tasks on the same target add it only once.
        for (PendingTask task : heap.getPendingTasks()) {
            int target = (int) task.getTargetId();
            if (!reached[target]) {
                reached[target] = true;
                queue[tail++] = target;
            }
        }
        // A one-element array, so the anonymous visitor can move the queue's end while the loop
        // below reads it.
        final int[] end = { tail };
        final Map<RecordType, HeapClass> special = findSpecialClasses(heap.getClassMap());
        RefVisitor visitor = new RefVisitor() {
            @Override
            public boolean visitRecord(RawRecord record) {
                HeapClass klass = record.getHeapClass() == null ? special.get(record.getType()) : record.getHeapClass();
                // A record without a class is charged to the special class of its type, e.g. an
                // int[] record to the class named int[]. Class records are left out here, so a
                // class does not keep java.lang.Class alive through this step.
                if (record.getType() != RecordType.CLASS && klass != null) {
                    visitRef(heap.getObjectTable().resolveIndex(klass.getId()), 0, false);
                }
                return true;
            }

            @Override
            public void visitRef(int target, int column, boolean weak) {
                // The weak flag is not checked, so weakly held objects are reached like any other;
                // NONE targets are dropped.
                if (target != HeapSnapshot.NONE && !reached[target]) {
                    reached[target] = true;
                    queue[end[0]++] = target;
                }
            }
        };
        // end[0] grows while this loop runs, so objects found from an entry are walked in the same
        // pass, level by level.
        for (int head = 0; head < end[0]; head++) {
            heap.forEachRef(queue[head], visitor);
        }
        ObjectIndex index = ObjectIndex.create(0, false, heap);
        // Walking by table index rather than queue order gives view 0 its objects in table order;
        // every index lands either in the view or in leftOut.
        for (int i = 0; i < size; i++) {
            if (reached[i]) {
                RawRecord record = heap.getObject(i);
                heap.indexObject(record);
                index.add(record, i);
            } else if (leftOut != null) {
                leftOut.add(i);
            }
        }
        return index;
    }

    /**
     * With retained data on, the class instance lists are filled from view 0 here, as loading
     * left them empty.
     */
    public static void build(HeapSnapshot heap) throws IOException {
        // Without retained data the instance lists were never left empty, so there is nothing to
        // refill.
        if (!heap.isRetainedEnabled()) {
            return;
        }
        // Relies on view 0 being in place, as createIndex builds it.
        LongCursor it = heap.getIndex(0).cursor();
        while (it.hasNext()) {
            int index = (int) it.next();
            heap.notifyObject(heap.getObject(index), index, false);
        }
    }
}
