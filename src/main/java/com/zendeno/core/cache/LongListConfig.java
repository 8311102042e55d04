/*
 * Holds the three settings a spillable long list is built from: value width, how many values stay
 * in memory before spilling, and where the files go.
 */
package com.zendeno.core.cache;

import java.io.File;

/**
 * Settings of a {@link SpillableLongList}.
 */
public class LongListConfig {

	/**
	 * size of a value in bytes (4 or 8)
	 */
	public int valueSize;

	/**
	 * number of values kept in memory before the list moves to a file, also the write buffer in entries
	 */
	public int spillSize;

	/**
	 * directory of the list files, or null for temp files
	 */
	public File directory;


	/**
	 * Stores the values as given and checks nothing, so a value size other than 4 or 8 is passed
	 * straight on to the list.
	 */
	public LongListConfig(int valueSize, int spillSize, File directory) {
		this.valueSize = valueSize;
		this.spillSize = spillSize;
		this.directory = directory;
	}
}
