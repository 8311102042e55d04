/*
 * Decodes the answer to NAME_MAP into an id-to-name map.
 */
package com.zendeno.core.comm.packet;

import com.zendeno.core.comm.internal.DataReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The answer to NAME_MAP: after the header, boolean present, then int count and count pairs of
 * int id, UTF name.
 */
public class CacheInfoPacket extends CommandResponse {
    private Map<Integer, String> nameMap;

    public void read(DataReader in) throws IOException {
        super.read(in);
        // If the flag is false, nameMap stays null and hasNameMap returns false, which separates
        // "no map" from an empty one.
        if (in.readBoolean()) {
            int count = in.readInt();
            nameMap = new HashMap<Integer, String>();
            for (int i = 0; i < count; ++i) {
                // A repeated id keeps the name read last.
                nameMap.put(in.readInt(), in.readUTF());
            }
        }
    }

    public boolean hasNameMap() {
        return nameMap != null;
    }

    public Map<Integer, String> getNameMap() {
        return nameMap;
    }
}
