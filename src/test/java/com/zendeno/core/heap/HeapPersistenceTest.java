/*
 * Checks that a heap dump opened offline through OfflineCacheLoader keeps its analysis next to the
 * dump, as a directory, a tar or a gzipped tar depending on CommOutput, and loads it again on the
 * next open instead of rebuilding. One dump of this JVM is taken per class, and each test copies
 * it into its own temp directory before opening it. A test opens the copy, records answers() from
 * the fresh analysis, closes, reopens and compares the text. rebuilt() tells a built analysis from
 * a loaded one. open() must come before answers() or info(), and cleanUp closes whatever is still
 * open.
 */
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
import com.zendeno.core.comm.request.IdRequest;
import com.zendeno.core.comm.request.ItemListRequest;
import com.zendeno.core.comm.request.ObjectListRequest;
import com.zendeno.core.comm.request.TypedMessage;
import com.zendeno.core.comm.response.DominatorStatsResponse;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.config.ProfileEntry;
import com.zendeno.core.heap.HeapSnapshotTest.Events;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.RecordType;
import com.zendeno.core.model.RefKind;
import com.zendeno.core.model.ReferrerEntry;
import com.zendeno.core.util.io.FileUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A heap dump opened offline has itself as output file: its analysis is kept beside it.
 */
public class HeapPersistenceTest {
    /**
     * 500 instances sit in the static array, so the dump holds a chain from a static field to the
     * array to each Kept, which answers() walks.
     */
    static class Kept {
        long value;
    }

    /**
     * Its one instance lives only in a local variable of dump(), so the dump records it as held by
     * a thread frame.
     */
    static class Local {
    }

    /**
     * Static, so the array's only holder is a STATIC_FIELD; its length is what the dominator
     * summary's rest count is checked against.
     */
    static Kept[] held = new Kept[500];
    /**
     * Shared by all tests and never opened directly: each test opens a copy, so analysis files
     * land in that test's own directory.
     */
    static File dumped;
    File dir;
    Events events;
    /**
     * The loader now open, or null after close(), which lets cleanUp call close() again without
     * effect.
     */
    Loader open;

    static class Loader extends OfflineCacheLoader {
        Loader(Events events, CommOutput mode, File heap) {
            super(events, mode, heap, 0x60, null, null);
        }

        /**
         * The cast holds only once the heap is open, that is after awaitHeap in open().
         */
        HeapSnapshot heap() {
            return (HeapSnapshot) getHandler();
        }
    }

    @BeforeClass
    public static void dump() throws Exception {
        for (int i = 0; i < held.length; i++) {
            held[i] = new Kept();
        }
        Local local = new Local();
        // createTempFile only reserves a unique name; the file is deleted again because dumpHeap
        // refuses to write over an existing file.
        dumped = File.createTempFile("persist", ".hprof");
        dumped.delete();
        // With live set to true only reachable objects are dumped, so the Kept array and the Local
        // must be reachable at this point.
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dumped.getPath(), true);
        // Keeps local reachable until after the dump; without it the JIT may treat the variable as
        // dead and the live dump could drop the Local, failing byFrame in answers().
        Reference.reachabilityFence(local);
    }

    @AfterClass
    public static void dropDump() {
        dumped.delete();
    }

    @Before
    public void makeDir() throws Exception {
        // A fresh directory per test keeps analysis files of one test out of the next.
        dir = Files.createTempDirectory("persist").toFile();
    }

    @After
    public void cleanUp() throws Exception {
        // Closing first stops the loader using its analysis files before the directory is deleted.
        close();
        FileUtils.delete(dir, false);
    }

    /**
     * The copy's name decides the analysis name, e.g. "TAR.hprof" leads to
     * "TAR.hprof.analysis.tar" beside it.
     */
    File heapNamed(String name) throws Exception {
        File heap = new File(dir, name);
        Files.copy(dumped.toPath(), heap.toPath());
        return heap;
    }

    void open(File heap, CommOutput mode) throws Exception {
        // A new Events per open, so rebuilt() sees only the events of this open and not of earlier
        // ones.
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
        // In these tests TRAVERSE shows up when the analysis is built and is missing when a kept
        // analysis is loaded.
        return events.types().contains(EventType.TRAVERSE);
    }

    ErrorMessage info() throws Exception {
        // The HEAP_INFO answer carries the failure reason and backup file of the last load.
        return (ErrorMessage) open.executeNow(MessageType.HEAP_INFO, new TypedMessage(0));
    }

    /**
     * CLASS_STATS of view 0; OBJECT_LIST of one Kept object, which the array holds, of that array,
     * which a static field holds, and of the Local, which a frame holds; DOMINATOR_SUMMARY of the
     * array.
     */
    String answers() throws Exception {
        // Lines are "name count size" per class, then "kind value column index" per holder, then
        // "restCount total", so comparing two strings compares every answer at once.
        StringBuilder text = new StringBuilder();
        List<HeapClass.Stats> classes = HeapSnapshotTest.classStats(open, 0);
        for (HeapClass.Stats stats : classes) {
            text.append(stats.getName()).append(' ').append(stats.getInstanceCount()).append(' ').append(stats.getSize()).append('\n');
        }
        // The first Kept is held only by the array; the array's own index then finds its holder,
        // the static field; the Local is held only by a frame.
        ReferrerEntry byArray = onlyHolder(first(classes, Kept.class));
        ReferrerEntry byField = onlyHolder(byArray.getItem().getIndex());
        ReferrerEntry byFrame = onlyHolder(first(classes, Local.class));
        assertEquals(RefKind.STATIC_FIELD, byField.getKind());
        assertEquals(RefKind.JAVA_FRAME, byFrame.getKind());
        for (ReferrerEntry entry : new ReferrerEntry[] {byArray, byField, byFrame}) {
            text.append(entry.getKind()).append(' ').append(entry.getValue()).append(' ').append(entry.getColumn()).append(' ')
                    .append(entry.getItem().getIndex()).append('\n');
        }
        DominatorStatsResponse summary = (DominatorStatsResponse) open.executeNow(MessageType.DOMINATOR_SUMMARY,
                new IdRequest(byArray.getItem().getIndex()));
        // Ties the rest count of the array's summary to the 500 Kept objects it holds.
        assertEquals(held.length, summary.getRestCount());
        return text.append(summary.getRestCount()).append(' ').append(summary.getTotal()).toString();
    }

    long first(List<HeapClass.Stats> classes, Class<?> type) throws Exception {
        long classId = HeapSnapshotTest.find(classes, type.getName()).getClassId();
        ItemListRequest query = new ItemListRequest(0, Collections.singletonList(new ProfileEntry(RecordType.INSTANCE, classId)), false);
        // Takes the first index of the QUERY view; the cursor must not be empty, so the class must
        // have an instance in the dump.
        return ((ErrorMessage) open.executeNow(MessageType.QUERY, query)).getIndex().cursor().next();
    }

    ReferrerEntry onlyHolder(long index) throws Exception {
        // Room for 10 entries, so a second holder would be returned and fail the size check rather
        // than be cut off.
        ObjectListRequest request = new ObjectListRequest(index, 10, false, null);
        List<ReferrerEntry> entries = new ArrayList<>(((ObjectListResponse) open.executeNow(MessageType.OBJECT_LIST, request)).getEntries());
        assertEquals(1, entries.size());
        return entries.get(0);
    }

    static String suffix(CommOutput mode) {
        // MEMORY and OFFLINE share ".analysis", but MEMORY writes nothing, which the listing check
        // relies on.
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
            // Only names starting with "<mode>.hprof." count, which leaves out the heap copy
            // itself.
            File[] kept = dir.listFiles(file -> file.getName().startsWith(mode + ".hprof."));
            // Arrays.toString of one file gives "[path]", e.g. OFFLINE expects
            // "[<dir>/OFFLINE.hprof.analysis]".
            assertEquals(mode == CommOutput.MEMORY ? "[]" : "[" + heap + suffix(mode) + "]", Arrays.toString(kept));
            open(heap, mode);
            // Only MEMORY rebuilds on the second open; every other mode must load the kept
            // analysis.
            assertEquals(mode + "", mode == CommOutput.MEMORY, rebuilt());
            assertNull(info().getFailureReason());
            assertEquals(fresh, answers());
            close();
        }
    }

    void assertRebuilt(File heap, CommOutput mode, FailureReason reason) throws Exception {
        open(heap, mode);
        assertTrue(rebuilt());
        assertEquals(reason, info().getFailureReason());
        // The rebuilt analysis must still answer every query.
        answers();
        close();
    }

    @Test
    public void staleAnalysisIsRebuilt() throws Exception {
        // Each step damages one part and expects its reason; the order matters, since each rebuild
        // writes a fresh analysis that the next step damages.
        File heap = heapNamed("b.hprof");
        File analysis = new File(heap + ".analysis");
        open(heap, CommOutput.OFFLINE);
        close();
        // The last byte of the header's time stamp.
        try (RandomAccessFile file = new RandomAccessFile(heap, "rw")) {
            file.seek(30);
            int b = file.read();
            file.seek(30);
            // Flipping the lowest bit changes the stamp while the file still parses, which is
            // reported as SIGNATURE_MISMATCH.
            file.write(b ^ 1);
        }
        assertRebuilt(heap, CommOutput.OFFLINE, FailureReason.SIGNATURE_MISMATCH);
        try (RandomAccessFile file = new RandomAccessFile(new File(analysis, "check.dat"), "rw")) {
            // The int 1 written over the start of check.dat is read back as a VERSION_MISMATCH.
            file.writeInt(1);
        }
        assertRebuilt(heap, CommOutput.OFFLINE, FailureReason.VERSION_MISMATCH);
        // The rebuild before recreated referrers.dat, so this delete must succeed.
        assertTrue(new File(analysis, "referrers.dat").delete());
        assertRebuilt(heap, CommOutput.OFFLINE, FailureReason.MISSING);
        FileUtils.delete(analysis, false);
        File archive = new File(heap + ".analysis.tar");
        // A file that is no tar archive counts as MISSING, and the rebuild replaces it with a real
        // archive larger than 1024 bytes.
        Files.write(archive.toPath(), "not an archive".getBytes());
        assertRebuilt(heap, CommOutput.TAR, FailureReason.MISSING);
        assertTrue(archive.length() > 1024);
        archive.delete();

        for (String backup : new String[] {".bak", ".bak1"}) {
            FileUtils.delete(analysis, false);
            // A directory holding an unknown entry is moved aside, not overwritten: first to
            // ".bak", then, with ".bak" taken, to ".bak1".
            assertTrue(new File(analysis, "notes").mkdirs());
            open(heap, CommOutput.OFFLINE);
            assertEquals(new File(analysis + backup), info().getBackupFile());
            close();
            assertTrue(new File(analysis + backup, "notes").isDirectory());
        }
        // After the backups the analysis written by the last open is loaded, not rebuilt.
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
            // Setting an output file writes the analysis under the new name at once.
            open.heap().setOutputFile(first);
            assertTrue(new File(first + suffix(mode)).exists());
            open.heap().setOutputFile(moved);
            // Setting the same file twice must leave the analysis in place.
            open.heap().setOutputFile(moved);
            close();
            // OFFLINE leaves the directory at the first name, while TAR's archive there is gone.
            assertEquals(mode == CommOutput.OFFLINE, new File(first + suffix(mode)).exists());
            // The dump copied under the moved name finds the analysis saved there, so it loads
            // without rebuilding.
            Files.copy(heap.toPath(), moved.toPath());
            open(moved, mode);
            assertFalse(mode + "", rebuilt());
            assertEquals(fresh, answers());
            close();
        }
    }
}
