/*
 * A file-backed long list whose files live in one temp directory created when the class loads,
 * with each file deleted when its list is released.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collection.LongCursor;

import java.io.File;
import java.io.IOException;

/**
 * A long list with an auto-generated temp file. The file is deleted
 * when the list is released.
 */
public class TempFileLongList extends FileLongList {

	/**
	 * we don't want to leave temp files around
	 */
	private static File tempDir;

	/**
	 * Kept apart from FileLongList's counter, so temp names are numbered separately inside the
	 * temp directory.
	 */
	private static int tempNameCounter;

	static {
		try {
			// createTempFile reserves a unique name, which is then replaced by a directory of the
			// same name. deleteOnExit removes a directory only if it is empty by then.
			tempDir = File.createTempFile("jpfll", ".dir");
			tempDir.delete();
			tempDir.mkdirs();
			tempDir.deleteOnExit();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}


	public static synchronized String nextTempFileName() {
		return FILE_PREFIX+(tempNameCounter++);
	}


	public TempFileLongList(int valueSize, int bufferEntries)
		throws IOException
	{
		super(valueSize, bufferEntries, tempDir, nextTempFileName());
	}


	public void release() {
		super.release();
		// If the file cannot be deleted now, deletion is requested again for JVM exit.
		if (file!=null)
			if (!file.delete())
				try {
					file.deleteOnExit();
				}
				catch (Exception ignored) {}
	}

	public static void main(String[] args)
		throws IOException
	{
		final FileLongList list = new TempFileLongList(4, 10);
		list.add(1);
		list.add(2);
		list.add(3);
		list.add(4);
		list.add(5);

		// Calling add after close shows that the list reopens its file and keeps appending.
		list.close();

		list.add(1);
		list.add(2);
		list.add(3);
		list.add(4);
		list.add(5);
		list.add(6);
		list.add(7);
		list.add(8);
		list.add(9);
		list.add(10);
		list.add(11);
		list.add(12);
		list.add(13);

		list.close();

		list.add(14);



		// The list holds 19 values (1 to 5, 1 to 13, then 14). Removing every 1, 7, 8, 12 and 14
		// drops six of them, and compaction at the end of this pass leaves 13.
		LongCursor cursor = list.cursor();
		while (cursor.hasNext()) {
			long l = cursor.next();
			if (l==7 || l==8 || l==12 || l==14 || l==1)
				cursor.remove();
		}

		cursor = list.cursor();
		while (cursor.hasNext())
			System.out.println(cursor.next());
	}

}
