/*
 * Keeps a list of 4- or 8-byte values in a file. Appends go through a buffered DataOutputStream
 * and reads or overwrites go through a RandomAccessFile, and both share one file pointer. The
 * private seek method is the single place that positions that pointer: it opens the file lazily,
 * flushes buffered appends before any positional access and tracks whether the pointer already
 * sits at the end. The entry count lives in memory and is recovered from the file length when an
 * existing file is opened. Calls after close reopen the file, and removal works only through a
 * cursor, which compacts the file when iteration ends.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.FileBacked;
import com.zendeno.core.util.Releasable;
import com.zendeno.core.util.collection.LongCursor;
import com.zendeno.core.util.collection.list.AbstractLongList;
import com.zendeno.core.util.collection.list.IntArrayList;
import com.zendeno.core.util.collection.list.IntList;
import com.zendeno.core.util.io.RandomAccessFileInputStream;
import com.zendeno.core.util.io.RandomAccessFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import net.sf.retrotranslator.runtime.java.io.Closeable_;

/**
 * A long list that is stored in a file.
 */
public class FileLongList extends AbstractLongList implements Releasable,Closeable_,FileBacked {
	
	/**
	 * a sequential number for file names
	 */
	private static int nameCounter;

	protected File file;

	private DataOutputStream writer;
	private RandomAccessFile raf;
	
	/**
	 * Number of entries, kept in memory. add raises it before writing and cursor compaction lowers
	 * it.
	 */
	private int size;
	private int valueSize;
	private int bufferEntries;
	
	/**
	 * True while the pointer is known to be at the end, so consecutive appends skip the seek and
	 * keep filling the write buffer.
	 */
	private boolean atEnd;
	
	public final static String FILE_PREFIX = "dat";
	

	/**
	 * Synchronized so that two threads never receive the same counter value. Names are FILE_PREFIX
	 * followed by a decimal number, which SpillableLongList.save parses back.
	 */
	public static synchronized String nextFileName() {
		return FILE_PREFIX+(nameCounter++);
	}


	/**
	 * Construct a new file list.
	 *
	 * @param valueSize size of long value in bytes (4 or 8)
	 * @param bufferEntries number of entries to buffer when writing
	 * @param saveDir directory of the file
	 * @param fname optional file name, otherwise it is auto-generated
	 */
	public FileLongList(int valueSize, int bufferEntries, File saveDir, String fname)
		throws IOException
	{
		this.valueSize = valueSize;
		this.bufferEntries = bufferEntries;
		file = new File(saveDir, fname==null ? nextFileName() : fname);
		// An existing file is reused: a 40-byte file with 4-byte values starts with size 10.
		if (file.exists())
			size = (int)(file.length()/valueSize);
		
		// Opens the file and places the pointer at the end, ready for add.
		seek(-1);
	}


	public LongCursor cursor() {
		try {
			// seek(0) flushes pending appends and rewinds, so the input stream starts at entry 0
			// and sees every written value.
			seek(0);
			final DataInputStream in = new DataInputStream(new BufferedInputStream(new RandomAccessFileInputStream(raf)));
			return new LongCursor() {
				int read;

				// Indices of entries removed in this pass. They are ascending because remove
				// always records the entry just read.
				IntList positions = new IntArrayList();

				public boolean hasNext() {
					if (read<size)
						return true;

					// at the end, compact the file by removing the entries marked for removal
					try {
						// Each kept run between removed indices moves left by the number of
						// removals before it. With 5 entries and positions [1,3], entry 2 moves to
						// index 1 and entry 4 to index 2, leaving [0,2,4] and a size of 3.
						for (int i=0; i<positions.size(); i++) {
							int start = positions.get(i);
							int end = (i<positions.size()-1) ? positions.get(i+1) : size;
							if (end-start>1) {
								seekTo(FileLongList.this, start+1);

								byte[] bb = new byte[valueSizeOf(FileLongList.this)*(end-start-1)];
								rafOf(FileLongList.this).readFully(bb);

								// start-i is the run's new first index, because i earlier entries
								// are already gone and the removed entry at start is dropped too.
								seekTo(FileLongList.this, start-i);
								rafOf(FileLongList.this).write(bb);
							}
						}

						shrinkSize(FileLongList.this, positions.size());
						positions.clear();

						// Truncates the file so its length matches the new size, which keeps the
						// size derived from the length correct on reopen.
						rafOf(FileLongList.this).setLength(valueSizeOf(FileLongList.this)*sizeOf(FileLongList.this));
						return false;
					}
					catch (IOException e) {
						throw new RuntimeException(e);
					}
				}

				public long next() {
					try {
						read++;
						// read counts consumed entries, so remove records read-1 as the index of
						// the value just returned.
						return (valueSizeOf(FileLongList.this)==4) ? in.readInt() : in.readLong();
					}
					catch (IOException e) {
						System.err.println("file size "+file.length()+", expected: "+(sizeOf(FileLongList.this)*valueSizeOf(FileLongList.this))+", entry: "+(read*valueSizeOf(FileLongList.this)));
						throw new RuntimeException(e);
					}
				}

				public void remove() {
					positions.add(read-1);
				}

			};
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}

	}


	public boolean add(long l) {
		// size is raised first, and seek(-1) moves to the end only when a positional call came in
		// between appends.
		size++;
		try {
			seek(-1);
			if (valueSize==4)
				writer.writeInt((int)l);
			else
				writer.writeLong(l);
			return true;
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}


	public long get(int idx) {
		try {
			// seek flushes buffered appends first, so a value added just before is readable here.
			seek(idx);
			return (valueSize==4) ? raf.readInt() : raf.readLong();
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}


	public long set(int idx, long l) {
		try {
			seek(idx);
			if (valueSize==4)
				raf.writeInt((int)l);
			else
				raf.writeLong(l);
			return -1;
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}


	/**
	 * Seek to a specific position, create streams if necessary and keep up with state between calls.
	 * @param idx offset in number of values, -1 for the end of the file
	 */
	private void seek(int idx)
		throws IOException
	{
		if (raf==null) {
			raf = new RandomAccessFile(file, "rw");
			atEnd = false;
			writer = null;
		}

		// The writer wraps the same RandomAccessFile with a buffer of bufferEntries values; for
		// example, 10 entries of 8 bytes give an 80-byte buffer.
		if (writer==null)
			writer = new DataOutputStream(new BufferedOutputStream(new RandomAccessFileOutputStream(raf), bufferEntries*valueSize));

		if (idx==-1) {
			if (!atEnd) {
				try {
					raf.seek(raf.length());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				atEnd = true;
			}
		}
		else {
			// Flushing before the pointer moves lets buffered appends land at the end of the file
			// and become visible to reads.
			if (atEnd)
				writer.flush();
			// The byte offset is idx*valueSize, so index 3 with 8-byte values seeks to byte 24.
			raf.seek(idx*valueSize);
			atEnd = false;
		}
	}


	public int size() {
		return size;
	}


	/**
	 * Single removals are not supported; a cursor's remove defers the work to compaction instead.
	 */
	public long removeAt(int idx) {
		throw new UnsupportedOperationException();
	}


	public void release() {
		try {
			if (writer!=null)
				writer.close();
			if (raf!=null)
				raf.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes first so every buffered append is on disk before the file is handed out.
	 */
	public File getFile() {
		close();
		return file;
	}


	/**
	 * After close, raf and writer are null, so the next seek reopens the file and later appends
	 * continue after the existing data.
	 */
	public void close() {
		if (raf!=null) {
			try {
				// Moves to the end so that writer.close flushes the remaining appends at the end
				// of the file.
				seek(-1);
				
				if (writer!=null)
					writer.close();
				raf.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			raf = null;
			writer = null;
		}
	}

	
	/**
	 * These static accessors give the anonymous cursor access to private state of a given list.
	 */
	static int sizeOf(FileLongList o) {
		return o.size;
	}


	static void seekTo(FileLongList o, int idx)
		throws IOException
	{
		o.seek(idx);
	}


	static int valueSizeOf(FileLongList o) {
		return o.valueSize;
	}


	static RandomAccessFile rafOf(FileLongList o) {
		return o.raf;
	}


	static int shrinkSize(FileLongList o, int n) {
		return o.size -= n;
	}

}
