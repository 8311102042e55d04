/*
 * Keeps one instance of each distinct string read, so equal strings read many times share one
 * object.
 */
package com.zendeno.core.util.io.cache;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;

/**
 * Shares one instance of each string read through it.
 */
public class ReadCache {

    private final HashMap<String, String> strings = new HashMap<String, String>();

    public ReadCache() {
    }

    public String readUTF(DataInput in) throws IOException {
        String s = in.readUTF();
        // putIfAbsent returns the earlier instance, or null when this string is the first of its
        // value.
        String cached = strings.putIfAbsent(s, s);
        return cached == null ? s : cached;
    }
}
