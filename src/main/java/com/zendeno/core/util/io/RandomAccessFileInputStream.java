/*
 * An InputStream over a RandomAccessFile. Each read moves the file's own pointer, so the stream
 * shares its position with any other use of the same file and returns -1 at its end.
 */
package com.zendeno.core.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads from a RandomAccessFile at its current file pointer. The file is not closed with the stream.
 */
public class RandomAccessFileInputStream extends InputStream {

	private final RandomAccessFile raf;

	public RandomAccessFileInputStream(RandomAccessFile raf) {
		this.raf = raf;
	}

	@Override
	public int read() throws IOException {
		return raf.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return raf.read(b, off, len);
	}
}
