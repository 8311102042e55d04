/*
 * Answers three kinds of query on a view: a per-class histogram, the instances of one class with
 * their retained sizes, and a sub-view picked by table index. Each walks the target view's cursor
 * in its order and reads objects from the shared HeapSnapshot. list uses
 * IndexHelper.findSpecialClasses, so that records without a class, and class records, fall under
 * the same classes as in view 0's statistics.
 */
package com.zendeno.core.heap.analysis;

import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.comm.request.IdFilterRequest;
import com.zendeno.core.comm.request.InstanceListRequest;
import com.zendeno.core.comm.response.ClassStatsResponse;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.ObjectIndex;
import com.zendeno.core.heap.RawRecord;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.RecordType;
import com.zendeno.core.model.RefKind;
import com.zendeno.core.model.ReferrerEntry;
import com.zendeno.core.util.collection.LongCursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instance summaries and lists of a view, and views of given ids.
 */
public class QueryEngine {
    private final HeapSnapshot heap;

    public QueryEngine(HeapSnapshot heap) {
        this.heap = heap;
    }

    /**
     * The number and shallow size of the view's objects by class, leaving the class statistics
     * that CLASS_STATS keeps as they are.
     */
    public CommandResponse instances(int viewId) throws IOException {
        ClassStatsResponse response = new ClassStatsResponse();
        // The histogram comes ready from the view; each class's stats become one summary, in the
        // view's own order.
        for (HeapClass.Stats stats : heap.getIndex(viewId).getHistogram()) {
            response.getClasses().add(stats.toSummary());
        }
        return response;
    }

    /**
     * The objects of the view that count under the class, as its histogram counts them, each with
     * its retained size.
     */
    public CommandResponse list(InstanceListRequest request) throws IOException {
        // Looked up anew on every call, from the current class map.
        Map<RecordType, HeapClass> special = IndexHelper.findSpecialClasses(heap.getClassMap());
        List<ReferrerEntry> entries = new ArrayList<>();
        LongCursor it = heap.getIndex(request.getTargetId()).cursor();
        while (it.hasNext()) {
            int index = (int) it.next();
            RawRecord record = heap.getObject(index);
            HeapClass klass = record.getHeapClass();
            // Class records always count under java.lang.Class here, even when they carry a
            // HeapClass of their own. When no special class exists for the type, the object is
            // left out.
            if (klass == null || record.getType() == RecordType.CLASS) {
                klass = special.get(record.getType());
            }
            if (klass != null && klass.getId() == request.getClassId()) {
                HeapItem item = heap.getObjectAt(index, true);
                // Class objects are reported as CLASS entries, everything else, arrays included,
                // as INSTANCE.
                RefKind kind = item.getType() == RecordType.CLASS ? RefKind.CLASS : RefKind.INSTANCE;
                entries.add(new ReferrerEntry(kind, item.getClassId(), 0, item));
            }
        }
        return new ObjectListResponse(entries, false, false);
    }

    /**
     * A new view of the target view's objects whose table indexes are given.
     */
    public ObjectIndex filterByIds(IdFilterRequest request) throws IOException {
        // A hash set makes each test constant-time; duplicate indexes in the request collapse, and
        // indexes outside the target view are ignored.
        Set<Long> ids = new HashSet<>(request.getIds());
        ObjectIndex result = heap.newIndex(false);
        LongCursor it = heap.getIndex(request.getTargetId()).cursor();
        while (it.hasNext()) {
            // Kept as a long so it boxes to a Long that the Set<Long> can match; an int would box
            // to Integer and never be found.
            long index = it.next();
            if (ids.contains(index)) {
                result.add(heap.getObject((int) index), (int) index);
            }
        }
        return result;
    }
}
