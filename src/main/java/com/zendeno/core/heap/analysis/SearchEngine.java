/*
 * Serves two operations on a view. tree finds the objects at the top of the dominator structure
 * and summarizes them the same way as the whole-heap dominator summary. filter is a text search
 * that keeps the objects whose String text or primitive field value matches. tree uses the
 * snapshot's DominatorTree when one was computed. filter reads each object as a HeapItem, and only
 * instances with loaded values can match.
 */
package com.zendeno.core.heap.analysis;

import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.comm.request.SearchRequest;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.ObjectIndex;
import com.zendeno.core.heap.item.InstanceItem;
import com.zendeno.core.model.FieldType;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.util.collection.LongCursor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Object trees of a view, and views of the objects whose contents match a search.
 */
public class SearchEngine {
    private final HeapSnapshot heap;

    public SearchEngine(HeapSnapshot heap) {
        this.heap = heap;
    }

    /**
     * The tops of the view's dominator trees: its objects that no other object of the view
     * dominates (all of them without a dominator tree). As in DOMINATOR_SUMMARY, those above 0.5 %
     * of the tops' retained total are listed, the rest given as count, total and largest size.
     */
    public CommandResponse tree(int viewId) throws IOException {
        // A bit set of the view's table indexes lets the walk test membership in constant time.
        BitSet members = new BitSet();
        LongCursor it = heap.getIndex(viewId).cursor();
        while (it.hasNext()) {
            members.set((int) it.next());
        }
        List<Integer> tops = new ArrayList<>();
        DominatorTree dominators = heap.getDominator();
        if (dominators == null) {
            // With no dominator tree, every member counts as a top.
            for (int i = members.nextSetBit(0); i >= 0; i = members.nextSetBit(i + 1)) {
                tops.add(i);
            }
        } else {
            // The walk starts from NONE and goes down. A child in the view is a top, and its
            // subtree is not entered; a child outside the view is searched further. Each node is
            // pushed at most once, so table size plus one slots cover every push. Example: with
            // NONE → A → B and only B in the view, A is pushed, then B is found as a top below it.
            int[] stack = new int[heap.getTableSize() + 1];
            int top = 0;
            stack[top++] = HeapSnapshot.NONE;
            while (top > 0) {
                for (int child : dominators.getDominated(stack[--top])) {
                    if (members.get(child)) {
                        tops.add(child);
                    } else {
                        stack[top++] = child;
                    }
                }
            }
        }
        // The sum of the tops' table-entry sizes is the total that the 0.5 % cut is taken against.
        long all = 0;
        for (int index : tops) {
            all += heap.getIndexEntry(index).getSize();
        }
        return heap.summarize(tops.stream().mapToInt(Integer::intValue).toArray(), all);
    }

    /**
     * A new view of the target view's objects that match the text: a String that contains it, or
     * an instance with a primitive field whose value reads as the text.
     */
    public ObjectIndex filter(SearchRequest request) throws IOException {
        String text = request.getText();
        ObjectIndex result = heap.newIndex(false);
        LongCursor it = heap.getIndex(request.getTargetId()).cursor();
        while (it.hasNext()) {
            int index = (int) it.next();
            // Objects are tested through their view item but added to the result by their raw
            // record.
            if (matches(heap.getObjectView(index), text)) {
                result.add(heap.getObject(index), index);
            }
        }
        return result;
    }

    private static boolean matches(HeapItem item, String text) {
        // Arrays, class dumps and instances whose values were not read never match.
        if (!(item instanceof InstanceItem) || ((InstanceItem) item).getValues() == null) {
            return false;
        }
        InstanceItem instance = (InstanceItem) item;
        // A String matches on any substring of its text, e.g. "ell" finds "hello".
        if (instance.getText() != null && instance.getText().contains(text)) {
            return true;
        }
        List<FieldType> fields = instance.getHeapClass().getFields();
        for (int i = 0; i < fields.size(); i++) {
            // Other fields must print exactly as the text. So "42" matches an int field holding 42
            // but not 420, and "1.5" matches a float 1.5; object references are never compared.
            if (!fields.get(i).isObjectRef() && valueOf(fields.get(i).getType(), instance.getValues()[i]).equals(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A primitive value of the heap file's basic type, from its bits, as Java writes it.
     */
    static String valueOf(int type, long bits) {
        // Values sign-extended by the reader print as negatives, e.g. a 4-byte int of all ones
        // gives "-1". Type 4 prints true for any non-zero bits, and every type not listed prints
        // its bits as a decimal long.
        switch (type) {
        case 4:
            return String.valueOf(bits != 0);
        case 5:
            return String.valueOf((char) bits);
        case 6:
            return String.valueOf(Float.intBitsToFloat((int) bits));
        case 7:
            return String.valueOf(Double.longBitsToDouble(bits));
        default:
            return String.valueOf(bits);
        }
    }
}
