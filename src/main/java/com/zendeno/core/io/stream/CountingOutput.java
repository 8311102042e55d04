/*
 * Passes writes to the wrapped stream and adds their length to two totals: one that resetCount
 * sets back to 0 and one that only grows. FilterOutputStream's write(byte[]) calls the
 * three-argument write, so an array is counted once.
 */
package com.zendeno.core.io.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written: getCount() since the last resetCount(), getPosition() since the start.
 */
public class CountingOutput extends FilterOutputStream {
    private long count;
    private long position;

    public CountingOutput(OutputStream out) {
        super(out);
    }

    public void write(int b) throws IOException {
        out.write(b);
        ++count;
        ++position;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        // Counted only after out.write returns, so a write that throws adds nothing.
        count += len;
        position += len;
    }

    public void resetCount() {
        count = 0;
    }

    public long getCount() {
        return count;
    }

    public long getPosition() {
        return position;
    }
}
