/*
 * Computes immediate dominators and retained sizes for all objects and saves the dominator array
 * for DominatorTree. build runs three walk passes that give every object a postorder number and
 * record the strong edges followed, with a virtual root at index n. dominators turns those edges
 * into predecessor lists and repeats the Cooper-Harvey-Kennedy pass until nothing changes.
 * Retained sizes are then summed up the tree in postorder and stored through heap.setSize. The
 * edge arrays are dropped once predecessors are built, so build can run only once per instance.
 */
package com.zendeno.core.heap.analysis;

import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.PendingTask;
import com.zendeno.core.heap.RawRecord;
import com.zendeno.core.heap.RefVisitor;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Computes the dominator tree and the retained sizes from the shallow sizes, with the iterative
 * algorithm of Cooper, Harvey and Kennedy over the strong references that forEachRef gives. A
 * virtual root holds the GC roots' targets first, then the objects with no referrer, then any
 * object still not reached (one held only weakly, or garbage), so every object gets a dominator.
 */
public class DominatorBuilder {
    private final HeapSnapshot heap;
    private final int[] shallow;
    /**
     * Edges are kept as parallel from/to arrays, doubled when full, in the order walk finds them.
     */
    private int[] edgeFrom = new int[1024];
    private int[] edgeTo = new int[1024];
    private int edgeCount;
    /**
     * The explicit stack replaces recursion, so deep reference chains cannot overflow the thread
     * stack; it holds object indexes plus, as ~x, markers that say x is finished.
     */
    private int[] stack = new int[1024];
    private int top;
    /** Postorder number of each object, -2 while unseen, -1 while on the way. */
    private int[] post;
    /**
     * order[k] is the object with postorder number k; the virtual root is always last.
     */
    private int[] order;
    private int visited;

    public DominatorBuilder(HeapSnapshot heap, int[] shallow) {
        this.heap = heap;
        this.shallow = shallow;
    }

    public DominatorTree build() throws IOException {
        int n = heap.getTableSize();
        // Slot n of each array belongs to the virtual root.
        post = new int[n + 1];
        order = new int[n + 1];
        Arrays.fill(post, -2);
        // Root targets come first, so objects reached from GC roots are numbered from them and not
        // from arbitrary starts.
        for (PendingTask task : heap.getPendingTasks()) {
            walk((int) task.getTargetId(), true);
        }
        // countRefs includes NO_REF, so an object held by a root but with no referring object is
        // not picked here.
        for (int i = 0; i < n; i++) {
            if (heap.countRefs(i) == 0) {
                walk(i, true);
            }
        }
        // Picks up everything still unseen, such as cycles held only weakly, so every index gets a
        // postorder number.
        for (int i = 0; i < n; i++) {
            walk(i, false);
        }
        // The root is numbered last, which gives it the highest postorder number, as intersect
        // needs.
        post[n] = visited;
        order[visited++] = n;
        // Must run after all walks: it reads the finished order, post and edge arrays.
        int[] idom = dominators(n);
        // A dominator finishes after all it dominates, so postorder adds each object's retained
        // size to its dominator's after its own is complete.
        long[] retained = new long[n + 1];
        for (int k = 0; k < visited - 1; k++) {
            int v = order[k];
            // Uses the supplied shallow sizes when given, else each index entry's size.
            retained[v] += shallow != null ? shallow[v] : heap.getIndexEntry(v).getSize();
            retained[idom[v]] += retained[v];
            heap.setSize(v, retained[v]);
        }
        // Drops the virtual root's slot; an idom of n means only the virtual root dominates, and
        // such objects become NONE, the tops.
        int[] dominators = Arrays.copyOf(idom, n);
        for (int i = 0; i < n; i++) {
            if (dominators[i] == n) {
                dominators[i] = HeapSnapshot.NONE;
            }
        }
        // Without an analysis directory the tree is not saved, only returned.
        if (heap.getAnalysisDir() != null) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
                    new File(heap.getAnalysisDir(), DominatorTree.FILE_NAME))));
            try {
                out.writeInt(n);
                for (int dominator : dominators) {
                    out.writeInt(dominator);
                }
            } finally {
                out.close();
            }
        }
        return new DominatorTree(dominators);
    }

    /**
     * A depth-first walk from the virtual root to start, which numbers the objects in postorder
     * and keeps the edges it follows. The virtual root holds a GC root's target even when the walk
     * reached it before, and any other start only when it did not.
     */
    private void walk(int start, boolean gcRoot) throws IOException {
        // The virtual root is always the last slot of post.
        final int root = post.length - 1;
        // A GC root target always gets an edge from the virtual root; any other start gets one
        // only while unseen, so a third-pass object reached earlier gets no extra root edge.
        if (gcRoot || post[start] == -2) {
            addEdge(root, start);
        }
        // Already numbered or in progress: the edge above is the only change.
        if (post[start] != -2) {
            return;
        }
        push(start);
        RefVisitor visitor = new RefVisitor() {
            private int from;

            @Override
            public boolean visitRecord(RawRecord record) {
                from = (int) record.getId();
                return true;
            }

            @Override
            public void visitRef(int target, int column, boolean weak) {
                // Skips NONE, weak references and any target at or past the virtual root, so only
                // strong edges between real objects count.
                if (target != HeapSnapshot.NONE && !weak && target < root) {
                    addEdge(from, target);
                    // A target can be pushed more than once; the post check when it is popped
                    // ignores the repeats.
                    if (post[target] == -2) {
                        push(target);
                    }
                }
            }
        };
        while (top > 0) {
            int x = stack[--top];
            // A marker ~x (always negative, even for 0) means all of x's children are done, so x
            // takes the next postorder number.
            if (x < 0) {
                post[~x] = visited;
                order[visited++] = ~x;
            } else if (post[x] == -2) {
                // Marks x as in progress before its marker and children are pushed, so the marker
                // pops only after every child pushed here.
                post[x] = -1;
                push(~x);
                heap.forEachRef(x, visitor);
            }
        }
    }

    /**
     * Doubles the stack when full; 1024 grows to 2048, and so on.
     */
    private void push(int value) {
        if (top == stack.length) {
            stack = Arrays.copyOf(stack, top * 2);
        }
        stack[top++] = value;
    }

    private void addEdge(int from, int to) {
        if (edgeCount == edgeTo.length) {
            edgeFrom = Arrays.copyOf(edgeFrom, edgeCount * 2);
            edgeTo = Arrays.copyOf(edgeTo, edgeCount * 2);
        }
        edgeFrom[edgeCount] = from;
        edgeTo[edgeCount++] = to;
    }

    /**
     * The immediate dominator of each object, root for those only the virtual root dominates.
     */
    private int[] dominators(int root) {
        // Counting sort of edges by target into start/preds: start[v] to start[v+1] then spans v's
        // predecessors.
        int[] start = new int[root + 2];
        for (int i = 0; i < edgeCount; i++) {
            start[edgeTo[i] + 1]++;
        }
        for (int i = 0; i <= root; i++) {
            start[i + 1] += start[i];
        }
        int[] preds = new int[edgeCount];
        int[] next = Arrays.copyOf(start, root + 1);
        for (int i = 0; i < edgeCount; i++) {
            preds[next[edgeTo[i]]++] = edgeFrom[i];
        }
        // Frees the edge arrays once preds holds the same data.
        edgeFrom = null;
        edgeTo = null;
        int[] idom = new int[root + 1];
        // -1 means no dominator found yet; only the virtual root starts as its own dominator.
        Arrays.fill(idom, -1);
        idom[root] = root;
        boolean changed = true;
        while (changed) {
            changed = false;
            // Reverse postorder, skipping the root at visited - 1, so a node's predecessors are
            // usually settled before it.
            for (int k = visited - 2; k >= 0; k--) {
                int v = order[k];
                int dominator = -1;
                for (int i = start[v]; i < start[v + 1]; i++) {
                    int p = preds[i];
                    // Predecessors without a dominator yet are skipped; the first processed one
                    // seeds the intersection.
                    if (idom[p] != -1) {
                        dominator = dominator == -1 ? p : intersect(p, dominator, idom);
                    }
                }
                // Repeats the whole pass until one pass changes nothing.
                if (idom[v] != dominator) {
                    idom[v] = dominator;
                    changed = true;
                }
            }
        }
        return idom;
    }

    /**
     * Climbs from the node with the lower postorder number toward the root until both paths meet.
     * For example, with post[a]=2 and post[b]=5, a moves to idom[a] first.
     */
    private int intersect(int a, int b, int[] idom) {
        while (a != b) {
            while (post[a] < post[b]) {
                a = idom[a];
            }
            while (post[b] < post[a]) {
                b = idom[b];
            }
        }
        return a;
    }
}
