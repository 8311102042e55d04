/*
 * A long list that starts in memory. Once it holds config.spillSize values, it copies everything
 * into a file-backed list and continues there. get, set, size and cursor go to whichever list is
 * current. save and the DataInput constructor share one format: a boolean saying whether the list
 * is file-backed, followed either by the file's number or by the values written by
 * LongListSerializer.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.FileBacked;
import com.zendeno.core.util.Releasable;
import com.zendeno.core.util.collection.LongCursor;
import com.zendeno.core.util.collection.list.AbstractLongList;
import com.zendeno.core.util.collection.list.LongList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.sf.retrotranslator.runtime.java.io.Closeable_;

public class SpillableLongList extends AbstractLongList implements Releasable,Closeable_ {

	private LongList delegate;

	private LongListConfig config;


	public SpillableLongList(LongListConfig config) {
		this.config = config;
		delegate = LongListFactory.createMemoryList(config.valueSize);
	}


	public SpillableLongList(LongListConfig config, DataInput in)
		throws IOException
	{
		this.config = config;

		if (in.readBoolean()) {
			// Reopens the file named by the saved number, and FileLongList derives the entry count
			// from that file's length.
			delegate = new FileLongList(config.valueSize, config.spillSize, config.directory, "dat"+in.readInt());
		}
		else {
			delegate = LongListFactory.createMemoryList(config.valueSize);
			LongListSerializer.read(delegate, in);
		}
	}


	@Override
	public LongCursor cursor() {
		return delegate.cursor();
	}


	@Override
	public long get(int i) {
		return delegate.get(i);
	}


	@Override
	public long set(int i, long v) {
		return delegate.set(i, v);
	}


	@Override
	public boolean add(long v) {
		// move the values to a file-backed list once the in-memory limit is reached
		if (delegate.size()==config.spillSize) {
			try {
				LongList otherDelegate = config.directory==null ? LongListFactory.createTempFileList(config.valueSize, config.spillSize) : LongListFactory.createFileList(config.valueSize, config.spillSize, config.directory, null);
				otherDelegate.addAll(delegate);
				delegate = otherDelegate;
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return delegate.add(v);
	}


	@Override
	public void close() throws IOException {
		if (delegate instanceof Closeable_) {
			((Closeable_) delegate).close();
		}
	}


	@Override
	public int size() {
		return delegate.size();
	}


	@Override
	public void release() {
		if (delegate instanceof Releasable) {
			((Releasable) delegate).release();
		}
	}


	public void save(DataOutput out)
		throws IOException
	{
		if (delegate instanceof FileLongList) {
			// getFile closes the file list first. The number is the decimal part of the name after
			// FILE_PREFIX, as produced by the name generators.
			int num = Integer.parseInt(((FileBacked) delegate).getFile().getName().substring(FileLongList.FILE_PREFIX.length()));
			out.writeBoolean(true);
			out.writeInt(num);
		}
		else {
			out.writeBoolean(false);
			LongListSerializer.write(delegate, config.valueSize, out);
		}
	}
	
}
