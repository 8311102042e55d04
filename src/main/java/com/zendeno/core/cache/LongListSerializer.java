/*
 * Writes a long list to a data stream in a self-describing layout and reads it back, appending to
 * a target list. The value size is stored in the stream, so read needs no width argument.
 */
package com.zendeno.core.cache;

import com.zendeno.core.util.collection.LongCursor;
import com.zendeno.core.util.collection.list.LongList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes a long list to a stream and reads it back. The stream holds the value size (4 or 8), the
 * number of values, and the values.
 */
public class LongListSerializer {

	public static void write(LongList list, int valueSize, DataOutput out)
		throws IOException
	{
		// The size goes in one byte, ahead of the count, so read can choose readInt or readLong
		// per value.
		out.writeByte(valueSize);
		out.writeInt(list.size());
		LongCursor c = list.cursor();
		while (c.hasNext()) {
			long l = c.next();
			// With 4 only the low 32 bits are kept, so 0x1_0000_0002 is written as 2. Any other
			// size writes full longs.
			if (valueSize==4)
				out.writeInt((int)l);
			else
				out.writeLong(l);
		}
	}


	/**
	 * Adds the values of the stream to the list.
	 */
	public static void read(LongList list, DataInput in)
		throws IOException
	{
		// Read as a signed byte. Only the value 4 selects ints; every other value reads longs,
		// matching write.
		int valueSize = in.readByte();
		// A count of zero or less adds nothing. The list is not cleared first, so its existing
		// values stay in front.
		for (int n = in.readInt(); n>0; n--)
			list.add(valueSize==4 ? in.readInt() : in.readLong());
	}
}
