/*
 * Reads a file through one in-memory window over a RandomAccessFile and returns big-endian bytes,
 * shorts, ints, longs and object ids from any offset. For the heap's own file, open checks and
 * skips the HPROF header and records the minor version, the id size and the offset just past the
 * header. Other files keep an id size of 8 and a start of 0. seek moves within the window when it
 * can; otherwise it drops the window, so the next read refills from the new offset. The
 * resolvePointer methods read at another offset and then put the position back.
 */
package com.zendeno.core.heap.store;

import com.zendeno.core.heap.HeapSnapshot;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Buffered big-endian reading of a file at any position: the heap file, or outgoing.dat. The heap
 * file is an HPROF file; its header ("JAVA PROFILE 1.0.1" or "1.0.2", a 0 byte, the u4 id size and
 * a u8 time) is read on open, which leaves the store at the first record. Positions are offsets in
 * the file.
 */
public class SnapshotStore {
    /**
     * The 17 fixed bytes of the header. The minor digit and a 0 byte follow, so readVersion reads
     * 19 bytes.
     */
    private static final String HEADER = "JAVA PROFILE 1.0.";

    private final File file;
    private final boolean heapFile;
    private RandomAccessFile raf;
    private final byte[] buf;
    /**
     * bufStart is the file offset of buf[0], bufLen is how many bytes the window holds, and bufPos
     * is the next one to return, so the position is always bufStart + bufPos.
     */
    private long bufStart;
    private int bufLen;
    private int bufPos;
    /**
     * The file length, taken once when the store opens; isAtEnd compares against it.
     */
    private final long length;
    private int pointerSize = 8;
    private int version;
    private long start;

    private SnapshotStore(File file, boolean randomAccess, boolean heapFile) throws IOException {
        this.file = file;
        this.heapFile = heapFile;
        raf = new RandomAccessFile(file, "r");
        length = raf.length();
        // Random access uses a small window, since each seek outside it throws the window away.
        // Sequential reading takes a larger one, so fewer reads go to the file.
        buf = new byte[randomAccess ? 8192 : 262144];
    }

    /**
     * Opens the heap's file (reading its header) or another file of the heap, such as outgoing.dat.
     */
    public static SnapshotStore open(File file, boolean randomAccess, HeapSnapshot heap) throws IOException {
        boolean isHeapFile = file.equals(heap.getFile());
        SnapshotStore store = new SnapshotStore(file, randomAccess, isHeapFile);
        if (isHeapFile) {
            // readVersion opens the file separately, so the store's own position is still 0 here.
            store.version = readVersion(file);
            if (store.version < 0) {
                store.closeFiles();
                throw new IOException("not an HPROF heap dump: " + file);
            }
            // Consumes the header text up to and including its 0 byte, which readVersion has
            // already checked.
            while (store.readByte() != 0) {
            }
            store.pointerSize = store.readInt();
            store.readLong();
            // After the 19 header bytes, the 4-byte id size and the 8-byte time, the first record
            // is at offset 31.
            store.start = store.getPosition();
        }
        return store;
    }

    /**
     * The HPROF version of a file: 1 for "JAVA PROFILE 1.0.1", 2 for "1.0.2", -1 if it is neither.
     */
    public static int readVersion(File file) throws IOException {
        byte[] header = new byte[HEADER.length() + 2];
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            // A short file, a last byte other than 0, or different fixed text all give -1. The
            // finally closes the file on every path.
            if (raf.read(header) != header.length || header[header.length - 1] != 0
                    || !new String(header, 0, HEADER.length(), "ISO-8859-1").equals(HEADER)) {
                return -1;
            }
        } finally {
            raf.close();
        }
        // For "JAVA PROFILE 1.0.2" this byte is '2', so minor is 2; any other digit gives -1.
        int minor = header[HEADER.length()] - '0';
        return minor == 1 || minor == 2 ? minor : -1;
    }

    /**
     * Where the first record starts: after the heap file's header, or at 0.
     */
    public long getStart() {
        return start;
    }

    public int getFormatVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * The size of an object id in the heap file.
     */
    public int getPointerSize() {
        return pointerSize;
    }

    public long getPosition() {
        return bufStart + bufPos;
    }

    public void seek(long position) {
        // The upper bound is inclusive. Seeking to just past the buffered bytes leaves bufPos ==
        // bufLen, and the next read refills from there.
        if (position >= bufStart && position <= bufStart + bufLen) {
            bufPos = (int) (position - bufStart);
        } else {
            // Leaves an empty window at the new offset; nothing is read until the next read calls
            // fill.
            bufStart = position;
            bufLen = 0;
            bufPos = 0;
        }
    }

    public void skip(long count) {
        // Skipping never reads, so a count past the end only shows up later, as isAtEnd or as an
        // EOFException on the next read.
        seek(getPosition() + count);
    }

    public boolean isAtEnd() {
        return getPosition() >= length;
    }

    private boolean fill() throws IOException {
        // Moves the window to the current position, which drops the bytes already consumed and
        // rereads the unread rest.
        bufStart += bufPos;
        bufPos = 0;
        raf.seek(bufStart);
        // read returns -1 at end of file; clamping it to 0 makes fill return false there.
        bufLen = Math.max(0, raf.read(buf, 0, buf.length));
        return bufLen > 0;
    }

    public int readByte() throws IOException {
        if (bufPos >= bufLen && !fill()) {
            throw new EOFException(file + " at " + getPosition());
        }
        // The byte comes back sign-extended, -128 to 127. readUnsignedByte masks it to 0 to 255.
        return buf[bufPos++];
    }

    public int readUnsignedByte() throws IOException {
        return readByte() & 0xFF;
    }

    public int readShort() throws IOException {
        // Combines two unsigned bytes, high first, then casts to short, so 0xFF 0xFE gives -2.
        return (short) ((readUnsignedByte() << 8) | readUnsignedByte());
    }

    public int readInt() throws IOException {
        // This fast path runs when all four bytes are in the window. Otherwise the byte-by-byte
        // path lets readUnsignedByte refill partway through the int.
        if (bufLen - bufPos >= 4) {
            int v = ((buf[bufPos] & 0xFF) << 24) | ((buf[bufPos + 1] & 0xFF) << 16) | ((buf[bufPos + 2] & 0xFF) << 8)
                    | (buf[bufPos + 3] & 0xFF);
            bufPos += 4;
            return v;
        }
        return (readUnsignedByte() << 24) | (readUnsignedByte() << 16) | (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public long readLong() throws IOException {
        // The low int is masked so its sign does not spill into the high 32 bits.
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    /**
     * An object id of the heap file.
     */
    public long readId() throws IOException {
        // Any id size other than 8 reads 4 bytes as an unsigned value.
        return pointerSize == 8 ? readLong() : readInt() & 0xFFFFFFFFL;
    }

    public void readFully(byte[] b) throws IOException {
        int done = 0;
        while (done < b.length) {
            if (bufPos >= bufLen && !fill()) {
                throw new EOFException(file + " at " + getPosition());
            }
            // Each pass copies as much as the window holds and refills until b is full. For an
            // empty b the loop never runs.
            int n = Math.min(b.length - done, bufLen - bufPos);
            System.arraycopy(buf, bufPos, b, done, n);
            bufPos += n;
            done += n;
        }
    }

    /**
     * The long at an offset; the position stays where it was.
     */
    public long resolvePointer64(long offset) {
        long pos = getPosition();
        try {
            seek(offset);
            return readLong();
        } catch (IOException e) {
            // Rethrown unchecked because the method declares no IOException.
            throw new UncheckedIOException(e);
        } finally {
            // Restoring in finally keeps the caller's position even when the read fails.
            seek(pos);
        }
    }

    /**
     * The unsigned int at an offset; the position stays where it was.
     */
    public long resolvePointer32(long offset) {
        long pos = getPosition();
        try {
            seek(offset);
            return readInt() & 0xFFFFFFFFL;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            seek(pos);
        }
    }

    /**
     * Closes the file and keeps it.
     */
    public void closeFiles() {
        try {
            // A failure to close is ignored.
            raf.close();
        } catch (IOException e) {
        }
    }

    /**
     * Closes the file; a file of the heap other than the heap file itself (a temporary outgoing
     * file) is deleted.
     */
    public void close() {
        closeFiles();
        if (!heapFile) {
            // Only files other than the heap's own are deleted, and the result of delete is not
            // checked.
            file.delete();
        }
    }
}
