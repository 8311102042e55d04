/*
 * Checks that ThreadDump writes and reads its binary form symmetrically. A listener fills every
 * section of a fresh dump just before it is written. The bytes are then read into a second dump,
 * whose thread ids are remapped through a LongLongHashMap and whose listener is told the dump is
 * ready. That second dump is written again so the two byte arrays can be compared. A hand-built
 * stream opening with true checks the complete case, where only an id, XML text and a timestamp
 * follow the flag.
 */
package com.zendeno.core.snapshot;

import static org.junit.Assert.*;

import com.zendeno.core.cache.LongLongHashMap;
import com.zendeno.core.model.SampleFrame;
import com.zendeno.core.model.SnapshotRecord;
import com.zendeno.core.model.ThreadDescriptor;
import com.zendeno.core.model.ThreadAttachment;
import com.zendeno.core.snapshot.feed.Feed;
import com.zendeno.core.snapshot.feed.FrameEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class ThreadDumpTest {

    /** Fills the dump before each write and remembers the dump it was told is ready. */
    static class Filler implements ThreadDumpListener {
        ThreadDump ready;
        /**
         * -1 means beforeWrite has not run yet.
         */
        int threadsBeforeWrite = -1;

        public void dumpReady(ThreadDump dump) {
            ready = dump;
        }

        public void beforeWrite(ThreadDump dump) {
            threadsBeforeWrite = dump.getThreads().size();
            dump.setXml("<?xml version=\"1.0\"?><dump/>");
            dump.setTimestamp(42);
            dump.setSamples(new SampleFrame[] {new SampleFrame(7)});
            dump.setRecords(new ArrayList<SnapshotRecord>(Arrays.asList(new SnapshotRecord(7, "lock"))));
            dump.setFrames(new ArrayList<FrameEntry>(Arrays.asList(new FrameEntry(2))));
            dump.setSuspended(true);
            dump.setCollecting(true);
            dump.setStartTime(300000);
            dump.setEndTime(300100);
            dump.getThreads().add(new ThreadNode(new ThreadDescriptor(7L, "main", new int[] {4, 9}, new int[] {0, 6})));
            // Each feed gets its type's ordinal times 10, so the feeds carry distinct values and
            // swapping two of them would change the bytes.
            for (Feed feed : dump.getFeeds()) {
                feed.add(feed.getType().ordinal() * 10L);
            }
            dump.getAttachments().add(new ThreadAttachment("worker"));
        }
    }

    static byte[] write(ThreadDump dump) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        dump.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    static DataInputStream in(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /**
     * Builds a one-entry id map for read; the thread written with id 7 is afterwards looked up
     * under the mapped id.
     */
    static LongLongHashMap map(long from, long to) {
        LongLongHashMap map = new LongLongHashMap();
        map.put(from, to);
        return map;
    }

    @Test
    public void writtenDumpReadsBackTheSame() throws IOException {
        // The Filler fills the source dump during write, and these bytes are the reference that
        // the copy's own write must reproduce.
        byte[] bytes = write(new ThreadDump(new Filler(), null));

        ThreadDump copy = new ThreadDump(null, null);
        copy.read(in(bytes), 16, map(7, 7));
        copy.read(in(bytes), 16, map(7, 7)); // a second read replaces the first one's content

        // The byte comparison below would also fail if the second read had appended a second
        // thread 7 or extra feed values to the first read's content.
        assertFalse(copy.isComplete());
        assertArrayEquals(new int[] {4, 9}, copy.findThread(7L).getStackIdList().elements());
        assertEquals(300000, copy.getStartTime());
        // every section, written again, gives the same bytes
        assertArrayEquals(bytes, write(copy));
    }

    @Test
    public void readMapsThreadIdsAndTellsListenerAndWriteRefills() throws IOException {
        Filler source = new Filler();
        ThreadDump dump = new ThreadDump(source, null);
        byte[] bytes = write(dump);
        // Written twice so that threadsBeforeWrite and the thread count reflect the second call on
        // an already filled dump, not the first on an empty one.
        write(dump);
        // threads are emptied before each beforeWrite, so the second write holds one thread too
        assertEquals(0, source.threadsBeforeWrite);
        assertEquals(1, dump.getThreads().size());

        Filler listener = new Filler();
        ThreadDump copy = new ThreadDump(listener, null);
        // Maps id 7 to 70, so the thread is found only under 70.
        copy.read(in(bytes), 16, map(7, 70));
        assertSame(copy, listener.ready);
        assertNotNull(copy.findThread(70L));
        assertNull(copy.findThread(7L));
    }

    @Test
    public void completeStreamIsReadAsXmlFromItsDeclaration() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The four bytes "junk" before the declaration count in the length written below but are
        // dropped from getXml, which starts at "<?xml".
        byte[] xml = "junk<?xml version=\"1.0\"?><dump/>".getBytes("UTF-8");
        // Layout of the complete form as read: boolean true, int id 5, int XML byte length, the
        // XML bytes, int timestamp 99.
        out.writeBoolean(true);
        out.writeInt(5);
        out.writeInt(xml.length);
        out.write(xml);
        out.writeInt(99);

        Filler listener = new Filler();
        ThreadDump dump = new ThreadDump(listener, null);
        // No thread ids occur in this form, so an empty map is enough.
        dump.read(in(bytes.toByteArray()), 16, new LongLongHashMap());

        assertTrue(dump.isComplete());
        assertEquals(5, dump.getId());
        assertEquals("<?xml version=\"1.0\"?><dump/>", dump.getXml());
        assertEquals(99, dump.getTimestamp());
        assertSame(dump, listener.ready);
    }
}
