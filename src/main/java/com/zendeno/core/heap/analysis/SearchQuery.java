/*
 * Runs a small query language over a view. The query is split into conditions, and each is checked
 * as a whole against one regular expression before any object is looked at. Every object of the
 * target view is kept only if all conditions hold. holds dispatches on the condition's name to a
 * class, size or field test, number turns stored field bits into a double, and compare applies the
 * operator. Class tests share IndexHelper's special classes, so records without a class answer to
 * names such as int[].
 */
package com.zendeno.core.heap.analysis;

import com.zendeno.core.comm.request.SearchQueryRequest;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.ObjectIndex;
import com.zendeno.core.heap.item.InstanceItem;
import com.zendeno.core.model.FieldType;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.RecordType;
import com.zendeno.core.util.collection.LongCursor;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A view of the objects a query expression selects from the target view. The expression is one or
 * more conditions joined by "&&". Each compares, by ==, !=, &lt;, &lt;=, &gt; or &gt;=, one of:
 * "class" with a class name (== and != only), "size" (the retained size) with a number, or an
 * instance field with a number (a primitive) or null (a reference). An object without the field
 * does not match.
 */
public class SearchQuery {
    /**
     * Group 1 is the name (letters, digits, _ or $), group 2 the operator, group 3 the value
     * without spaces. The two-character operators come first in the alternation; otherwise "x <=
     * 5" could split as "<" with the value "=5".
     */
    private static final Pattern CONDITION = Pattern.compile("\\s*([\\w$]+)\\s*(==|!=|<=|>=|<|>)\\s*(\\S+)\\s*");

    private final HeapSnapshot heap;

    public SearchQuery(HeapSnapshot heap) {
        this.heap = heap;
    }

    public ObjectIndex run(SearchQueryRequest request) throws IOException {
        // An empty leading or inner part, as in "x == 1 && && y == 2", fails the match below;
        // split drops trailing empty parts, so a trailing "&&" is ignored.
        String[] parts = request.getQuery().split("&&");
        Matcher[] conditions = new Matcher[parts.length];
        for (int i = 0; i < parts.length; i++) {
            conditions[i] = CONDITION.matcher(parts[i]);
            if (!conditions[i].matches()) {
                // The whole query is rejected before the view is read, so a bad condition never
                // yields a partial result.
                throw new IllegalArgumentException("not a condition: " + parts[i]);
            }
        }
        Map<RecordType, HeapClass> special = IndexHelper.findSpecialClasses(heap.getClassMap());
        ObjectIndex result = heap.newIndex(false);
        LongCursor it = heap.getIndex(request.getTargetId()).cursor();
        while (it.hasNext()) {
            int index = (int) it.next();
            HeapItem item = heap.getObjectView(index);
            boolean match = true;
            // Conditions are tested left to right and stop at the first that fails.
            for (int i = 0; match && i < conditions.length; i++) {
                match = holds(item, conditions[i], special);
            }
            if (match) {
                result.add(heap.getObject(index), index);
            }
        }
        return result;
    }

    private static boolean holds(HeapItem item, Matcher condition, Map<RecordType, HeapClass> special) {
        String name = condition.group(1);
        String operator = condition.group(2);
        String value = condition.group(3);
        if (name.equals("class")) {
            HeapClass klass = item.getHeapClass();
            // The same attribution as QueryEngine.list: class records and classless records answer
            // to their special class name.
            if (klass == null || item.getType() == RecordType.CLASS) {
                klass = special.get(item.getType());
            }
            boolean equal = klass != null && klass.getName().equals(value);
            // Any other operator with "class" is false for every object, e.g. "class <
            // java.lang.String" selects nothing.
            return operator.equals("==") ? equal : operator.equals("!=") && !equal;
        }
        if (name.equals("size")) {
            // A value that is not a number makes Double.parseDouble throw NumberFormatException in
            // the middle of the scan.
            return compare(item.getSize(), operator, Double.parseDouble(value));
        }
        // Field conditions apply only to instances whose values were read; other objects fail
        // them.
        if (!(item instanceof InstanceItem) || ((InstanceItem) item).getValues() == null) {
            return false;
        }
        // The first field with the name wins. Own fields come first, so a field that hides a super
        // class field of the same name is the one tested.
        List<FieldType> fields = item.getHeapClass().getFields();
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(name)) {
                long bits = ((InstanceItem) item).getValues()[i];
                if (fields.get(i).isObjectRef()) {
                    // A reference compares as 0 when its value is 0 and 1 otherwise, against 0. So
                    // "== null" keeps nulls, while "!= null" and "> null" keep set references; any
                    // value other than null fails.
                    return value.equals("null") && compare(bits == 0 ? 0 : 1, operator, 0);
                }
                // E.g. an int field holding 7 with "x >= 5" gives compare(7.0, ">=", 5.0), which
                // is true.
                return compare(number(fields.get(i).getType(), bits), operator, Double.parseDouble(value));
            }
        }
        return false;
    }

    /**
     * A primitive value of the heap file's basic type as a number; a boolean is 0 or 1.
     */
    private static double number(int type, long bits) {
        // Type 5 keeps the low 16 bits as an unsigned char, so a char read as a negative short
        // comes back as its char value; types 6 and 7 are rebuilt from their bits.
        switch (type) {
        case 4:
            return bits != 0 ? 1 : 0;
        case 5:
            return (char) bits;
        case 6:
            return Float.intBitsToFloat((int) bits);
        case 7:
            return Double.longBitsToDouble(bits);
        default:
            return bits;
        }
    }

    private static boolean compare(double left, String operator, double right) {
        switch (operator) {
        case "==":
            return left == right;
        case "!=":
            return left != right;
        case "<":
            return left < right;
        case "<=":
            return left <= right;
        case ">":
            return left > right;
        // Every operator not listed above lands here; the pattern lets only six operators through,
        // so this is ">=" alone.
        default:
            return left >= right;
        }
    }
}
