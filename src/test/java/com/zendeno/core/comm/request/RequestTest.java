/*
 * Pins the bytes each request type writes. written() serializes a request into memory, and each
 * case reads the fields back in order, then checks that no byte is left. Skipped byte counts cover
 * fields already checked in earlier cases, 1 for a boolean and 4 for an int. The values read also
 * fix the wire ids seen here: METHOD 0, CLASS 1, J2EE_COMPONENTS 3, RUNNING 1, ALL 4 and NET_IO 5.
 */
package com.zendeno.core.comm.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageOutput;
import com.zendeno.core.config.ProfileConfig;
import com.zendeno.core.config.ProfileConfig.ProfileOption;
import com.zendeno.core.config.ProfileEntry;
import com.zendeno.core.model.RecordType;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import org.junit.Test;

public class RequestTest {
    /**
     * Adapts a DataOutputStream to MessageOutput with no added methods, so requests write plain
     * big-endian Data fields.
     */
    static class Output extends DataOutputStream implements MessageOutput {
        Output(OutputStream out) {
            super(out);
        }
    }

    /**
     * Writes the request into a byte array and returns a reader over exactly those bytes.
     */
    static DataInputStream written(CommandData data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        data.write(new Output(bytes));
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    static void assertEnd(DataInputStream in) throws IOException {
        // read() returns -1 only once the bytes are used up, so any unread trailing field fails
        // the case.
        assertEquals(-1, in.read());
    }

    @Test
    public void everyRequestWritesTheLayoutItsCommentsDescribe() throws IOException {
        Settings settings = new Settings(7, true, AllocTreeCollectionType.LIVE_AND_GCED);
        // Read back in order: the first flag, view 1, two ids 5 and 6 in the LinkedHashSet's
        // insertion order, a present-config flag with config id 9, the option count, thread state
        // 5, a flag and collection type 3, then the last two constructor flags.
        DataInputStream in = written(new AllocTreeRequest(true, ViewType.CLASS, new LinkedHashSet<Long>(Arrays.asList(5L, 6L)),
                new ProfileConfig(9), ThreadState.NET_IO, settings, true, false));
        assertTrue(in.readBoolean());
        assertEquals(1, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(5L, in.readLong());
        assertEquals(6L, in.readLong());
        assertTrue(in.readBoolean());
        assertEquals(9, in.readInt());
        assertEquals(0, in.readInt()); // no profile options
        assertEquals(5, in.readInt());
        assertTrue(in.readBoolean());
        assertEquals(3, in.readInt());
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());
        assertEnd(in);

        in = written(new IdListRequest(false, ViewType.METHOD, null, ThreadState.ALL, settings, Arrays.asList(3, 4)));
        // Null ids are written as a count of 0 with no ids after it. A null config writes only a
        // false flag, followed by option count 0, thread state 4, settings value 7 and the two
        // list entries after their count.
        assertFalse(in.readBoolean());
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        assertFalse(in.readBoolean());
        assertEquals(0, in.readInt());
        assertEquals(4, in.readInt());
        assertEquals(7, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(4, in.readInt());
        assertEnd(in);

        in = written(new SampleCountRequest(true, ViewType.PACKAGE, null, null,
                Collections.singletonList(new ProfileOption(2, "on")), ThreadState.RUNNING, 250, 40));
        // Skips the flag, view, id count and config flag, then reads one option as id 2 and "on",
        // and thread state 1 for RUNNING.
        in.skipBytes(1 + 4 + 4 + 1);
        assertEquals(1, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals("on", in.readUTF());
        assertEquals(1, in.readInt());
        assertEquals(40, in.readInt()); // count before interval
        assertEquals(250, in.readInt());
        assertEnd(in);

        in = written(new SampleIntervalRequest(false, ViewType.J2EE_COMPONENTS, new Filter(Collections.singleton(8L)), null, null,
                true, new Context(ThreadState.BLOCKING), 100, 30));
        // This request writes a presence flag for its filter before the filter's count and id 8.
        // Then come the absent config, zero options, two true flags and state 3, before the count
        // and interval.
        assertFalse(in.readBoolean());
        assertEquals(3, in.readInt());
        assertTrue(in.readBoolean());
        assertEquals(1, in.readInt());
        assertEquals(8L, in.readLong());
        assertFalse(in.readBoolean());
        assertEquals(0, in.readInt());
        assertTrue(in.readBoolean());
        assertTrue(in.readBoolean());
        assertEquals(3, in.readInt());
        assertEquals(30, in.readInt());
        assertEquals(100, in.readInt());
        assertEnd(in);

        in = written(new ScopedFlagsRequest(true, ViewType.CLASS, null, null, false, null, true, false));
        // Thirteen bytes: a flag, the view, the filter and config flags, the option count and two
        // more flags, the same prefix as SampleIntervalRequest with no filter.
        in.skipBytes(1 + 4 + 1 + 1 + 4 + 1 + 1);
        assertTrue(in.readBoolean()); // classes before GCed
        assertFalse(in.readBoolean());
        assertEnd(in);

        in = written(new FlaggedCountRequest(true, false, 12));
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());
        assertEquals(12, in.readInt());
        assertEnd(in);

        in = written(new PagedFlagRequest(10, 20, true));
        assertEquals(10, in.readInt());
        assertEquals(20, in.readInt());
        assertTrue(in.readBoolean());
        assertEnd(in);

        in = written(new ItemListRequest(4, Arrays.asList(new ProfileEntry(RecordType.INSTANCE, 77L)), true));
        // After the int 4 come a byte 3 and the flag, then the entry count as a short, and each
        // entry as its record type's ordinal byte followed by its long id.
        assertEquals(4, in.readInt());
        assertEquals(3, in.readByte());
        assertTrue(in.readBoolean());
        assertEquals(1, in.readShort());
        assertEquals(RecordType.INSTANCE.ordinal(), in.readByte());
        assertEquals(77L, in.readLong());
        assertEnd(in);
    }

    @Test
    public void nullCollectionsAreSentAsCountZero() throws IOException {
        DataInputStream in = written(new IdListRequest(true, ViewType.CLASS, null, ThreadState.ALL, new Settings(1, false, null), null));
        // Skips the flag, view, id count, config flag, option count, thread state and settings
        // value 1 to reach the list count, 0 for the null list.
        in.skipBytes(1 + 4 + 4 + 1 + 4 + 4 + 4);
        assertEquals(0, in.readInt());
        assertEnd(in);

        in = written(new ItemListRequest(2, null, false));
        // A null entry list is sent as a short count of 0 after the int, the byte and the flag.
        in.skipBytes(4 + 1 + 1);
        assertEquals(0, in.readShort());
        assertEnd(in);
    }

    @Test
    public void wallClockSamplesTenThousandWithIntervalZero() throws IOException {
        DataInputStream in = written(new SampleCountRequest(true, ViewType.METHOD, null, null, null, ThreadState.ALL, true));
        // The constructor ending in true writes a sample count of 10000 and an interval of 0 after
        // the thread state.
        in.skipBytes(1 + 4 + 4 + 1 + 4 + 4);
        assertEquals(10000, in.readInt());
        assertEquals(0, in.readInt());

        in = written(new SampleIntervalRequest(true, ViewType.METHOD, null, null, null, false, null, false));
        // With no filter, config or context, both of the last two ints are 0.
        in.skipBytes(1 + 4 + 1 + 1 + 4 + 1 + 1);
        assertEquals(0, in.readInt());
        assertEquals(0, in.readInt());
        assertEnd(in);
    }
}
