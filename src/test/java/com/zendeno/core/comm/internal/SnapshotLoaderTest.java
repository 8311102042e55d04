/*
 * Checks how SnapshotLoader judges a file: withMarkers writes an int marker at each given offset
 * with zeros between them. Six markers make a valid snapshot even when one spans two reads, while
 * five do not. A file that fails to load makes the loader end the process, so that case runs main
 * in a child JVM on this test's classpath and checks its exit code and printed message.
 */
package com.zendeno.core.comm.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendeno.core.comm.CommOutput;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class SnapshotLoaderTest {
    /** A plain file with the markers at the offsets given. */
    private static File withMarkers(int... offsets) throws IOException {
        File file = File.createTempFile("markers", ".jps");
        file.deleteOnExit();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int offset : offsets) {
                // Pads with zero bytes up to the offset, which must not be below the bytes already
                // written, 4 per marker: offsets 0, 4, 8 leave no gaps, while 10235 after the
                // marker at 16 pads 10215 bytes.
                out.write(new byte[offset - out.size()]);
                out.writeInt(0xCAFED00D);
            }
        }
        return file;
    }

    @Test
    public void sixMarkersMakeASnapshotAlsoAcrossReads() throws Exception {
        assertTrue(SnapshotLoader.isValidSnapshot(withMarkers(0, 4, 8, 12, 16, 20)));
        assertFalse(SnapshotLoader.isValidSnapshot(withMarkers(0, 4, 8, 12, 16)));
        // the first read fills 10237 bytes, so the last marker straddles two reads
        assertTrue(SnapshotLoader.isValidSnapshot(withMarkers(0, 4, 8, 12, 16, 10235)));
        assertFalse(SnapshotConnection.isJpsFile(new File("heap.hprof")));
    }

    /** Opens a snapshot connection on the file named; the loader ends the process if it fails. */
    public static void main(String[] args) throws Exception {
        // Passes a null config, index 0 and no dump; only the constructor runs, and a failing load
        // ends this JVM.
        new SnapshotConnection(null, CommOutput.MEMORY, new File(args[0]), 0, null, null);
    }

    @Test
    public void unloadableFileEndsAsLicenceError() throws Exception {
        File file = withMarkers(0);
        // Starts a separate JVM from this one's java.home, headless, on this test's classpath,
        // running main with the one-marker file, so the loader can end that process without ending
        // the test run; stderr is merged into stdout.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), SnapshotLoaderTest.class.getName(),
                file.getPath()).redirectErrorStream(true).start();
        // Reading all output before waitFor drains the pipe, so the child cannot block on a full
        // output buffer; the output also serves as the assertion message below.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(1, process.waitFor());
        assertTrue(output, output.contains("License error: aborting"));
    }
}
