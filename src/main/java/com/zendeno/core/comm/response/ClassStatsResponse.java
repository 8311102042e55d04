/*
 * A command response with a list of class stats that callers fill through getClasses. The list
 * starts empty, and since the field is final it is never replaced.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.model.HeapClass;

import java.util.ArrayList;
import java.util.List;

/**
 * The classes that have objects in a view, with their count and shallow size.
 */
public class ClassStatsResponse extends CommandResponse {
    private final List<HeapClass.Stats> classes = new ArrayList<>();

    public List<HeapClass.Stats> getClasses() {
        return classes;
    }
}
