/*
 * Answers a detail request with one path from an object to a GC root, found by a breadth-first
 * search through each object's referrers. next serves both as the visited mark and as the
 * back-link from each referrer to the object it was reached from. When a NO_REF marker shows that
 * the current object is held by a root, the back-links are followed to the start to build the
 * path. If the search ends without meeting NO_REF, the response carries an empty path.
 */
package com.zendeno.core.heap.analysis;

import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.comm.request.DetailRequest;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.model.ReferrerEntry;
import com.zendeno.core.util.collection.LongCursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The path of referrers from an object to a GC root: a shortest one, found breadth first over the
 * referrers. Its entries go from the object's referrer to the root: each says how its object
 * holds the one before, and the last is the root entry. An object that no root reaches has none.
 */
public class DetailBuilder {
    /**
     * The request id is used directly as a table index.
     */
    public static CommandResponse build(HeapSnapshot heap, DetailRequest request) throws IOException {
        int id = (int) request.getId();
        // Every object is marked NONE until reached; the queue can hold each object once, so
        // tableSize slots are enough.
        int[] next = new int[heap.getTableSize()];
        Arrays.fill(next, HeapSnapshot.NONE);
        int[] queue = new int[next.length];
        int tail = 0;
        queue[tail++] = id;
        // The start links to itself, which marks it as seen and ends the back-link walk at id.
        next[id] = id;
        List<ReferrerEntry> path = new ArrayList<>();
        for (int head = 0; head < tail; head++) {
            int current = queue[head];
            LongCursor it = heap.readRefs(current, true);
            while (it.hasNext()) {
                long referrer = it.next();
                // readRefs is asked with true, so a GC root that holds current shows up here as
                // NO_REF.
                if (referrer == HeapSnapshot.NO_REF) {
                    List<ReferrerEntry> refs = new ArrayList<>();
                    // Walks from current back to the start. Each step collects the entries linking
                    // x and next[x], keeps the first and puts it at the front, so the list runs
                    // from the start's referrer outward. If the start itself is root-held, the
                    // loop does not run and the path is just the root entry.
                    for (int x = current; x != id; x = next[x]) {
                        heap.collectRefs(refs, x, next[x]);
                        path.add(0, refs.get(0));
                        refs.clear();
                    }
                    // Adds the root entry for current last, after the referrer steps.
                    heap.collectExtra(current, refs);
                    path.add(refs.get(0));
                    return new ObjectListResponse(path, false, false);
                }
                // Ignores referrer values outside the table and objects already queued, so each
                // object is queued at most once.
                if (referrer < next.length && next[(int) referrer] == HeapSnapshot.NONE) {
                    next[(int) referrer] = current;
                    queue[tail++] = (int) referrer;
                }
            }
        }
        return new ObjectListResponse(path, false, false);
    }
}
