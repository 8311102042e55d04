/*
 * A command response that carries one ClassDump, set in the constructor and returned unchanged by
 * getDump.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.model.ClassDump;

/**
 * A class object: its static values, constant pool references and class loader.
 */
public class ClassObjectResponse extends CommandResponse {
    private final ClassDump dump;

    public ClassObjectResponse(ClassDump dump) {
        this.dump = dump;
    }

    public ClassDump getDump() {
        return dump;
    }
}
