/*
 * Lists the kinds of heap record, object kinds first and primitive arrays after, and tells which
 * kinds hold no references.
 */
package com.zendeno.core.model;

/**
 * The kind of a heap record. The primitive array kinds follow the order of the heap file's basic
 * types 4 (boolean) to 11 (long), so a primitive array of basic type t is values()[t - 1].
 */
public enum RecordType {
    INSTANCE, CLASS, ARRAY, BOOLEAN_ARRAY, CHAR_ARRAY, FLOAT_ARRAY, DOUBLE_ARRAY, BYTE_ARRAY, SHORT_ARRAY, INT_ARRAY,
    LONG_ARRAY;

    /**
     * Primitive arrays refer to nothing.
     */
    public boolean isLeaf() {
        // ARRAY (ordinal 2) is not a leaf; BOOLEAN_ARRAY (3) and every kind after it are.
        return ordinal() > ARRAY.ordinal();
    }
}
