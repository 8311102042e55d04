/*
 * Describes one outgoing reference of a heap object. The holder fills the inherited kind, value,
 * column and item, and the referred object is set afterwards through setSource. Equality and
 * hashing add the source on top of the inherited comparison.
 */
package com.zendeno.core.model;

/**
 * An outgoing reference: the holder, the kind and column it refers from, and the object it refers
 * to (the source).
 */
public class FieldReference extends ReferrerEntry {
    private HeapItem source;

    public FieldReference(HeapItem holder, RefKind kind, int column) {
        // The value is the holder's class id; a null holder leaves both value and item null.
        super(kind, holder == null ? null : holder.getClassId(), column, holder);
    }

    public void setSource(HeapItem source) {
        this.source = source;
    }

    public HeapItem getSource() {
        return source;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o) || !(o instanceof FieldReference)) {
            return false;
        }
        HeapItem other = ((FieldReference) o).source;
        // Sources match by object id, not by identity, and two null sources match.
        return source == null ? other == null : other != null && source.getId() == other.getId();
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + (source == null ? 0 : Long.hashCode(source.getId()));
    }
}
