/*
 * Holds one instance, its field values and, for Strings, their decoded text. Values come in
 * directly from the HPROF reader or, when built from a RawRecord, are taken from a cached item.
 * readText then follows the String's value field to its array in the snapshot and decodes it.
 * resolve and keepDeclared reshape the values array afterwards. readText needs the values to still
 * be ids, so it must run before resolve.
 */
package com.zendeno.core.heap.item;

import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.RawRecord;
import com.zendeno.core.model.FieldType;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.RecordType;
import com.zendeno.core.util.collection.map.LongMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * An instance. Its values, when known, are one long per field of {@link HeapClass#getFields()}:
 * an object's id, or a primitive's bits. A java.lang.String also has its text, read through its
 * value array (chars, or bytes that its coder marks as Latin-1 or as UTF-16 in little-endian order).
 */
public class InstanceItem extends HeapItem {
    private long[] values;
    private String text;

    public InstanceItem(long id, HeapClass heapClass, long classId, long offset, long[] values) {
        super(id, classId, heapClass, RecordType.INSTANCE, offset);
        this.values = values;
    }

    public InstanceItem(LongMap<HeapClass> classMap, RawRecord record) {
        super(record.getPosition(), record.getClassId(), classMap.get(record.getClassId()), RecordType.INSTANCE,
                record.getOffset());
        index = (int) record.getId();
        size = record.getSize();
    }

    /**
     * Takes the values of the cached item read from the heap file, if there is one.
     */
    public InstanceItem(LongMap<HeapClass> classMap, RawRecord record, HeapSnapshot heap, HeapItem cached)
            throws IOException {
        this(classMap, record);
        if (cached instanceof InstanceItem) {
            // The array is shared, not copied, so a later resolve on either item changes the
            // other's values too.
            values = ((InstanceItem) cached).values;
        }
        // The text is read only when values exist, since readText takes the array's id from them.
        if (values != null && heapClass != null && heapClass.getName().equals("java.lang.String")) {
            text = readText(heap);
        }
    }

    private String readText(HeapSnapshot heap) throws IOException {
        List<FieldType> fields = heapClass.getFields();
        // Both stay 0 when the class has no such field; a coder of 0 then takes the
        // one-unit-per-char path, as for a char[] value.
        long array = 0;
        long coder = 0;
        for (int i = 0; i < values.length; i++) {
            if (fields.get(i).getName().equals("value")) {
                array = values[i];
            } else if (fields.get(i).getName().equals("coder")) {
                coder = values[i];
            }
        }
        // The value field must still hold an id here; an unknown id gives NONE and no text.
        int arrayIndex = heap.getObjectTable().resolveIndex(array);
        HeapItem item = arrayIndex == HeapSnapshot.NONE ? null : heap.getObjectView(arrayIndex);
        if (!(item instanceof ArrayItem)) {
            return null;
        }
        long[] units = ((ArrayItem) item).readValues();
        // Only a byte[] with coder 1 is UTF-16; any other byte[] is Latin-1, and a char[] holds
        // one char per unit.
        boolean utf16 = item.getType() == RecordType.BYTE_ARRAY && coder == 1;
        char[] chars = new char[utf16 ? units.length / 2 : units.length];
        for (int i = 0; i < chars.length; i++) {
            if (utf16) {
                // Little-endian pairs: bytes 0x41, 0x00 give 'A' (0x0041).
                chars[i] = (char) ((units[2 * i] & 0xFF) | (units[2 * i + 1] & 0xFF) << 8);
            } else {
                // readValues sign-extends bytes, so the 0xFF mask restores Latin-1 codes: a byte
                // read as -23 becomes 0xE9, 'é'. char[] values come back as signed shorts, and the
                // char cast restores them.
                chars[i] = (char) (item.getType() == RecordType.BYTE_ARRAY ? units[i] & 0xFF : units[i]);
            }
        }
        return new String(chars);
    }

    /**
     * The field values, or null while they are not read.
     */
    public long[] getValues() {
        return values;
    }

    /**
     * A String's text, or null for other objects.
     */
    public String getText() {
        return text;
    }

    /**
     * Turns the references' ids into table indexes (NONE for null or unknown).
     */
    public void resolve(HeapSnapshot heap) {
        List<FieldType> fields = heapClass.getFields();
        // Only reference fields change; primitive bits stay as they are, and values must not be
        // null.
        for (int i = 0; i < values.length; i++) {
            if (fields.get(i).isObjectRef()) {
                values[i] = heap.getObjectTable().resolveIndex(values[i]);
            }
        }
    }

    /**
     * Keeps only the values of the fields its own class declares, which come first.
     */
    public void keepDeclared(LongMap<HeapClass> classMap) {
        // The super class's field list already holds every inherited field, so dropping that many
        // from the end leaves the class's own. E.g. 5 values with a super class of 3 fields keep
        // 2. A class whose super id is not in the map keeps all its values.
        HeapClass superClass = classMap.get(heapClass.getSuperId());
        if (superClass != null) {
            values = Arrays.copyOf(values, values.length - superClass.getFields().size());
        }
    }
}
