/*
 * Checks that a long list stays in memory until it passes a size, then spills to a file, and that
 * saving and restoring give the same values before and after spilling.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collection.LongCursor;
import com.zendeno.core.util.collection.list.LongList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import static org.junit.Assert.*;

public class SpillableLongListTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void spillsToTheDirectoryAndRestoresBeforeAndAfter() throws Exception {
		LongListConfig config = new LongListConfig(8, 3, dir.getRoot());
		SpillableLongList list = new SpillableLongList(config);
		list.add(1L<<40);
		list.add(2);
		list.add(3);
		// With 3 values no file has been created in the directory yet.
		assertEquals(0, dir.getRoot().list().length);
		// 1L<<40 is 1099511627776, so the restored value keeps bits above the int range.
		assertEquals("1099511627776 2 3 ", values(restore(list, config)));

		list.add(4);
		// The fourth value makes exactly one file appear in the directory.
		assertEquals(1, dir.getRoot().list().length);
		list.set(1, 5);
		// set after the spill must show up in both the list and its restored copy.
		assertEquals("1099511627776 5 3 4 ", values(list));
		SpillableLongList restored = restore(list, config);
		assertEquals("1099511627776 5 3 4 ", values(restored));
		restored.release();
		list.release();
	}

	@Test
	public void spillsToATempFileWithoutDirectory() throws Exception {
		// With no directory, the list is expected to spill to a temporary file instead.
		LongListConfig config = new LongListConfig(4, 2, null);
		SpillableLongList list = new SpillableLongList(config);
		for (int i=1; i<=3; i++)
			list.add(i);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		list.save(new DataOutputStream(bytes));
		// The first byte of the saved form is expected to be 1 here.
		assertEquals(1, bytes.toByteArray()[0]);
		assertEquals("1 2 3 ", values(list));
		list.release();
	}

	/**
	 * Writes the list to memory and builds a new list from those bytes with the same config.
	 */
	private static SpillableLongList restore(SpillableLongList list, LongListConfig config) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		list.save(new DataOutputStream(bytes));
		return new SpillableLongList(config, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	/**
	 * Joins values in cursor order, each followed by a space.
	 */
	private static String values(LongList list) {
		StringBuilder b = new StringBuilder();
		for (LongCursor c = list.cursor(); c.hasNext(); )
			b.append(c.next()).append(' ');
		return b.toString();
	}
}
