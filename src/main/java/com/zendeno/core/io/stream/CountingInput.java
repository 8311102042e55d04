/*
 * Wraps an input stream and adds the bytes each read returns to a count; end of stream (-1) adds
 * nothing. skip goes straight to the wrapped stream through FilterInputStream and is not counted.
 */
package com.zendeno.core.io.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read since the last resetCount().
 */
public class CountingInput extends FilterInputStream {
    private long count;

    public CountingInput(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            ++count;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // n is -1 at end of stream and may be 0 when len is 0; neither changes the count.
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public void resetCount() {
        count = 0;
    }

    public long getCount() {
        return count;
    }
}
