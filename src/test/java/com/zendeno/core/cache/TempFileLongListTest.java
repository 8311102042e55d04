/*
 * Checks that the temp-file long list's main prints the expected values and that release deletes
 * its file.
 */
package com.zendeno.core.cache;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import static org.junit.Assert.*;

public class TempFileLongListTest {

	@Test
	public void mainPrintsTheCompactedList() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// System.out is swapped to capture what main prints, and the finally block always puts it
		// back.
		System.setOut(new PrintStream(out, true));
		try {
			TempFileLongList.main(new String[0]);
		}
		finally {
			System.setOut(old);
		}
		// Runs of whitespace collapse to single spaces, so only the order of the values is
		// compared.
		assertEquals("2 3 4 5 2 3 4 5 6 9 10 11 13", out.toString().trim().replaceAll("\\s+", " "));
	}

	@Test
	public void releaseDeletesTheFile() throws Exception {
		TempFileLongList list = new TempFileLongList(4, 2);
		list.add(1);
		File file = list.getFile();
		assertTrue(file.exists());
		list.release();
		assertFalse(file.exists());
	}
}
