/*
 * Checks a file-backed long list: values needing more than 32 bits, overwriting, adding after
 * close, reopening by file name, and cursor removal.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collection.LongCursor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class FileLongListTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void addGetSetCloseAndAppend() throws Exception {
		FileLongList list = new FileLongList(8, 4, dir.getRoot(), null);
		for (long i=0; i<10; i++)
			list.add(i<<40);
		assertEquals(3L<<40, list.get(3));
		list.set(3, -1);
		assertEquals(-1, list.get(3));
		list.add(77);
		list.close();
		// Adding after close is expected to work, and later reads return values from before and
		// after the close.
		list.add(78);
		assertEquals(12, list.size());
		assertEquals(77, list.get(10));
		assertEquals(78, list.get(11));
		assertEquals(9L<<40, list.get(9));

		// Passing the name of the existing file reopens it, and the list is expected to hold all
		// 12 values, including the overwritten -1.
		FileLongList reopened = new FileLongList(8, 4, dir.getRoot(), list.getFile().getName());
		assertEquals(12, reopened.size());
		assertEquals(78, reopened.get(11));
		assertEquals(-1, reopened.get(3));
		reopened.release();
	}

	@Test
	public void cursorRemoveCompactsTheFileWhenItEnds() throws Exception {
		FileLongList list = new FileLongList(4, 3, dir.getRoot(), "dat9");
		for (int i=0; i<10; i++)
			list.add(i);
		LongCursor c = list.cursor();
		while (c.hasNext()) {
			if (c.next()%2==0)
				c.remove();
		}
		assertFalse(c.hasNext());
		assertEquals(5, list.size());
		// Once the cursor ends, the file length drops to 20 with 5 values left.
		assertEquals(20, list.getFile().length());

		list.add(11);
		StringBuilder values = new StringBuilder();
		for (c = list.cursor(); c.hasNext(); )
			values.append(c.next()).append(' ');
		assertEquals("1 3 5 7 9 11 ", values.toString());
		list.release();
	}
}
