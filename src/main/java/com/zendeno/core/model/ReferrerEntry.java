/*
 * Holds one referrer link as a fixed kind, value and column, plus an item that subclasses reach
 * through a protected field. Equality and hashing both use the item's id in place of the item.
 * Entries for the same object therefore match even when their HeapItem instances differ.
 */
package com.zendeno.core.model;

import java.util.Objects;

/**
 * One way an object is held: the kind of reference, a value (the referrer's class id, or a GC
 * root's value), the column it is held from (field, element or slot) and the item on the other end.
 * Two entries are equal when all four are.
 */
public class ReferrerEntry {
    private final RefKind kind;
    private final Long value;
    private final int column;
    protected HeapItem item;

    public ReferrerEntry(RefKind kind, Long value, int column, HeapItem item) {
        this.kind = kind;
        this.value = value;
        this.column = column;
        this.item = item;
    }

    public RefKind getKind() {
        return kind;
    }

    public Long getValue() {
        return value;
    }

    public int getColumn() {
        return column;
    }

    public HeapItem getItem() {
        return item;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ReferrerEntry)) {
            return false;
        }
        ReferrerEntry e = (ReferrerEntry) o;
        // The value is compared with Objects.equals, so two null values match.
        return kind == e.kind && column == e.column && Objects.equals(value, e.value)
                && (item == null ? e.item == null : e.item != null && item.getId() == e.item.getId());
    }

    @Override
    public int hashCode() {
        // Hashes the item id the same way equals compares it, so equal entries get equal hash
        // codes.
        return Objects.hash(kind, value, column, item == null ? null : item.getId());
    }
}
