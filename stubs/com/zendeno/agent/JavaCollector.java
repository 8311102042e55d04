/*
 * Stand-in for the profiling agent's native snapshot loader (outside code, not part of this
 * library): it reads a .jps snapshot file, writes its heap dump to the file it is given, and serves
 * the snapshot on a port, as the agent would. It holds no licence logic: it returns false when the
 * file cannot be loaded.
 *
 * A .jps file (gzip or plain) is six sections, each opened by the bytes CA FE D0 0D: the file's
 * start; int snapshot version; int count and count pairs of long ids (snapshot id, heap id); int
 * length and the thread dump; long length and the heap dump; the file's end.
 */
package com.zendeno.agent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class JavaCollector {
    private static final int MARKER = 0xCAFED00D;

    /**
     * Loads the snapshot file and serves it on the port until its client disconnects. The paths are
     * '\0'-terminated bytes; the snapshot file's are UTF-16LE on Windows.
     */
    public boolean loadSnapshot(byte[] file, int port, int usedSections, byte[] outputFile, byte[] tempDump) {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (DataInputStream in = open(path(file, true))) {
            DataOutputStream out = new DataOutputStream(answer);
            marker(in);
            marker(in);
            out.writeInt(in.readInt()); // version
            out.writeBoolean(false); // not failed
            out.writeUTF(""); // the heap goes to tempDump
            marker(in);
            int pairs = in.readInt();
            out.writeInt(pairs);
            copy(in, out, pairs * 16L);
            marker(in);
            copy(in, out, in.readInt());
            marker(in);
            long heapLength = in.readLong();
            File dump = path(tempDump, false);
            try (OutputStream heap = dump == null ? OutputStream.nullOutputStream() : new FileOutputStream(dump)) {
                copy(in, heap, heapLength);
            }
            marker(in);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            new Agent(port, answer.toByteArray()).run();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static DataInputStream open(File file) throws IOException {
        try {
            return new DataInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))));
        } catch (IOException notGzip) {
            return new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        }
    }

    private static void marker(DataInputStream in) throws IOException {
        if (in.readInt() != MARKER) {
            throw new IOException("not a snapshot file");
        }
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; length > 0; length -= n) {
            n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (n < 0) {
                throw new IOException("snapshot file ends early");
            }
            out.write(buffer, 0, n);
        }
    }

    private static File path(byte[] bytes, boolean wide) {
        if (bytes == null) {
            return null;
        }
        boolean windows = System.getProperty("os.name").toLowerCase().startsWith("win");
        String path = wide && windows ? new String(bytes, StandardCharsets.UTF_16LE) : new String(bytes);
        return new File(path.substring(0, path.indexOf('\0')));
    }
}
