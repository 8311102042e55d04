/*
 * Checks the lookups of the request enums: by key and by label, and for ThreadState and
 * AllocTreeCollectionType also by wire id. A null key or label gives the default, METHOD or
 * RUNNING. An unknown key, an enum name used as a key, or a label with a trailing space gives
 * null.
 */
package com.zendeno.core.comm.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ViewTypeTest {
    @Test
    public void viewTypesAreFoundByKeyAndTrimmedLabel() {
        assertSame(ViewType.J2EE_COMPONENTS, ViewType.findByKey("component"));
        assertSame(ViewType.METHOD, ViewType.findByKey(null));
        assertNull(ViewType.findByKey("Classes"));
        assertSame(ViewType.CLASS, ViewType.findByLabel("Classes"));
        assertNull(ViewType.findByLabel("Classes "));
        assertSame(ViewType.METHOD, ViewType.findByLabel(null));
        assertSame(ViewType.PACKAGE, ViewType.valueOf("PACKAGE"));
    }

    @Test
    public void threadStatesAreFoundByKeyLabelAndWireId() {
        assertSame(ThreadState.NET_IO, ThreadState.findByKey("netio"));
        assertSame(ThreadState.RUNNING, ThreadState.findByKey(null));
        assertNull(ThreadState.findByKey("NET_IO"));
        assertSame(ThreadState.NET_IO, ThreadState.findByLabel("Net IO"));
        assertSame(ThreadState.RUNNING, ThreadState.findByLabel(null));
        assertNull(ThreadState.findByLabel("Net IO "));
        assertSame(ThreadState.ALL, ThreadState.findById(4));
        assertSame(ThreadState.NET_IO, ThreadState.findById(5));
        // No thread state has id 0, so findById returns null rather than failing, unlike
        // AllocTreeCollectionType.findById below.
        assertNull(ThreadState.findById(0));
    }

    @Test
    public void allocTreeCollectionTypesAreFoundByWireIdAndShowTheirLabel() {
        assertSame(AllocTreeCollectionType.LIVE_ONLY, AllocTreeCollectionType.findById(1));
        assertSame(AllocTreeCollectionType.LIVE_AND_GCED, AllocTreeCollectionType.findById(3));
        assertEquals("Live objects", AllocTreeCollectionType.LIVE_ONLY.toString());
        try {
            AllocTreeCollectionType.findById(0);
            // IllegalStateException rather than fail(), because fail() throws an AssertionError
            // that the catch below would swallow.
            throw new IllegalStateException("no AssertionError");
        } catch (AssertionError expected) {
            assertEquals("no alloc tree collection type with id 0 found", expected.getMessage());
        }
    }
}
