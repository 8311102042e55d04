/*
 * An OutputStream over a RandomAccessFile. Each write goes in at the file's current pointer and
 * moves it forward, overwriting bytes already there or extending the file.
 */
package com.zendeno.core.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes to a RandomAccessFile at its current file pointer. The file is not closed with the stream.
 */
public class RandomAccessFileOutputStream extends OutputStream {

	private final RandomAccessFile raf;

	public RandomAccessFileOutputStream(RandomAccessFile raf) {
		this.raf = raf;
	}

	@Override
	public void write(int b) throws IOException {
		raf.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		raf.write(b, off, len);
	}
}
