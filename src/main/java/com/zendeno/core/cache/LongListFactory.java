/*
 * Chooses a long list implementation by where the values live (memory, a temporary file or a named
 * file) and passes the value width and buffer size straight on.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collection.list.LongArrayList;
import com.zendeno.core.util.collection.list.LongList;

import java.io.File;
import java.io.IOException;

/**
 * Creates the long lists, in memory or in files.
 */
public class LongListFactory {

	/**
	 * @param valueSize size of a value in bytes (4 or 8)
	 */
	public static LongList createMemoryList(int valueSize) {
		// Only 4 selects ArrayLongList; every other size, including 8, gets a LongArrayList.
		return valueSize==4 ? new ArrayLongList() : new LongArrayList();
	}


	/**
	 * bufferEntries is how many entries are buffered before a write, as in
	 * LongListConfig.spillSize.
	 */
	public static LongList createTempFileList(int valueSize, int bufferEntries)
		throws IOException
	{
		return new TempFileLongList(valueSize, bufferEntries);
	}


	/**
	 * @param name optional file name, otherwise it is auto-generated
	 */
	public static LongList createFileList(int valueSize, int bufferEntries, File dir, String name)
		throws IOException
	{
		// dir and name are passed on unchecked; the list decides how to handle a null name.
		return new FileLongList(valueSize, bufferEntries, dir, name);
	}
}
