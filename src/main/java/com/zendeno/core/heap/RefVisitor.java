/*
 * Walks outgoing references record by record; DominatorBuilder uses it to turn strong references
 * into graph edges.
 */
package com.zendeno.core.heap;

import java.io.IOException;

/**
 * Visits a record and, if visitRecord returns true, its outgoing references.
 */
public interface RefVisitor {
    /**
     * Returning false skips that record's references.
     */
    boolean visitRecord(RawRecord record) throws IOException;

    void visitRef(int targetIdx, int column, boolean weak) throws IOException;
}
