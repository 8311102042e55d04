package com.zendeno.core.heap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.FailureReason;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.event.EventType;
import com.zendeno.core.comm.internal.OfflineCacheLoader;
import com.zendeno.core.comm.packet.ErrorMessage;
import com.zendeno.core.comm.request.TypedMessage;
import com.zendeno.core.heap.HeapSnapshotTest.Counted;
import com.zendeno.core.heap.HeapSnapshotTest.Events;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.util.io.FileUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A heap dump opened offline has itself as output file: its analysis is kept beside it.
 */
public class HeapPersistenceTest {
    static Counted[] held = new Counted[HeapSnapshotTest.COUNT];
    static File dumped;
    File dir;
    Events events;
    Loader open;

    static class Loader extends OfflineCacheLoader {
        Loader(Events events, CommOutput mode, File heap) {
            super(events, mode, heap, 0x60, null, null);
        }

        HeapSnapshot heap() {
            return (HeapSnapshot) getHandler();
        }
    }

    @BeforeClass
    public static void dump() throws Exception {
        for (int i = 0; i < held.length; i++) {
            held[i] = new Counted();
        }
        dumped = File.createTempFile("persist", ".hprof");
        dumped.delete();
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dumped.getPath(), true);
    }

    @AfterClass
    public static void dropDump() {
        dumped.delete();
    }

    @Before
    public void makeDir() throws Exception {
        dir = Files.createTempDirectory("persist").toFile();
    }

    @After
    public void cleanUp() throws Exception {
        close();
        FileUtils.delete(dir, false);
    }

    File heapNamed(String name) throws Exception {
        File heap = new File(dir, name);
        Files.copy(dumped.toPath(), heap.toPath());
        return heap;
    }

    void open(File heap, CommOutput mode) throws Exception {
        events = new Events();
        open = new Loader(events, mode, heap);
        open.launch();
        HeapSnapshotTest.awaitHeap(open);
    }

    void close() throws Exception {
        if (open != null) {
            open.disconnect(false);
            open = null;
        }
    }

    boolean rebuilt() {
        return events.types().contains(EventType.TRAVERSE);
    }

    ErrorMessage info() throws Exception {
        return (ErrorMessage) open.executeNow(MessageType.HEAP_INFO, new TypedMessage(0));
    }

    String answers() throws Exception {
        StringBuilder text = new StringBuilder();
        for (HeapClass.Stats stats : HeapSnapshotTest.classStats(open, 0)) {
            text.append(stats.getName()).append(' ').append(stats.getInstanceCount()).append(' ').append(stats.getSize()).append('\n');
        }
        assertTrue(text.indexOf(HeapSnapshotTest.COUNTED + " " + HeapSnapshotTest.COUNT + " ") >= 0);
        return text.toString();
    }

    static String suffix(CommOutput mode) {
        return mode == CommOutput.TAR ? ".analysis.tar" : mode == CommOutput.TAR_GZ ? ".analysis.tar.gz" : ".analysis";
    }

    @Test
    public void analysisIsSavedAndReloaded() throws Exception {
        for (CommOutput mode : CommOutput.values()) {
            File heap = heapNamed(mode + ".hprof");
            open(heap, mode);
            assertTrue(rebuilt());
            String fresh = answers();
            close();
            File[] kept = dir.listFiles(file -> file.getName().startsWith(mode + ".hprof."));
            assertEquals(mode + "", mode == CommOutput.MEMORY ? 0 : 1, kept.length);
            open(heap, mode);
            assertEquals(mode + "", mode == CommOutput.MEMORY, rebuilt());
            assertNull(info().getFailureReason());
            assertEquals(fresh, answers());
            close();
            if (mode != CommOutput.MEMORY) {
                assertEquals(heap + suffix(mode), kept[0].getPath());
            }
        }
    }

    void assertRebuilt(File heap, FailureReason reason) throws Exception {
        open(heap, CommOutput.OFFLINE);
        assertTrue(rebuilt());
        assertEquals(reason, info().getFailureReason());
        answers();
        close();
    }

    @Test
    public void staleAnalysisIsRebuilt() throws Exception {
        File heap = heapNamed("b.hprof");
        File analysis = new File(heap + ".analysis");
        open(heap, CommOutput.OFFLINE);
        close();
        // The last byte of the header's time stamp.
        try (RandomAccessFile file = new RandomAccessFile(heap, "rw")) {
            file.seek(30);
            int b = file.read();
            file.seek(30);
            file.write(b ^ 1);
        }
        assertRebuilt(heap, FailureReason.SIGNATURE_MISMATCH);
        try (RandomAccessFile file = new RandomAccessFile(new File(analysis, "check.dat"), "rw")) {
            file.writeInt(1);
        }
        assertRebuilt(heap, FailureReason.VERSION_MISMATCH);
        assertTrue(new File(analysis, "referrers.dat").delete());
        assertRebuilt(heap, FailureReason.MISSING);

        for (String backup : new String[] {".bak", ".bak1"}) {
            FileUtils.delete(analysis, false);
            assertTrue(new File(analysis, "notes").mkdirs());
            open(heap, CommOutput.OFFLINE);
            assertEquals(new File(analysis + backup), info().getBackupFile());
            close();
            assertTrue(new File(analysis + backup, "notes").isDirectory());
        }
        open(heap, CommOutput.OFFLINE);
        assertFalse(rebuilt());
    }

    @Test
    public void analysisFollowsTheOutputFile() throws Exception {
        for (CommOutput mode : new CommOutput[] {CommOutput.OFFLINE, CommOutput.TAR}) {
            File heap = heapNamed(mode + ".hprof");
            File first = new File(dir, mode + "-first.hprof");
            File moved = new File(dir, mode + "-moved.hprof");
            open(heap, mode);
            String fresh = answers();
            close();
            open(heap, mode);
            open.heap().setOutputFile(first);
            assertTrue(new File(first + suffix(mode)).exists());
            open.heap().setOutputFile(moved);
            open.heap().setOutputFile(moved);
            close();
            assertEquals(mode == CommOutput.OFFLINE, new File(first + suffix(mode)).exists());
            Files.copy(heap.toPath(), moved.toPath());
            open(moved, mode);
            assertFalse(mode + "", rebuilt());
            assertEquals(fresh, answers());
            close();
        }
    }
}
