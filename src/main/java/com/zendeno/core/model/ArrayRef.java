/*
 * Holds a constant pool slot and its target, which is an object id until ClassDump.resolve
 * replaces it with a table index or NONE.
 */
package com.zendeno.core.model;

/**
 * A class's reference from its constant pool: the slot and the object it refers to.
 */
public class ArrayRef {
    private final int index;
    private Long target;

    public ArrayRef(int index, Long target) {
        this.index = index;
        this.target = target;
    }

    public int getIndex() {
        return index;
    }

    public Long getTarget() {
        return target;
    }

    public void setTarget(Long target) {
        this.target = target;
    }
}
