/*
 * Static helpers for tar archives and file trees. extract and pack move a whole directory tree
 * into or out of a tar stream and always close that stream. delete, copy and move walk or replace
 * files on disk, and checksum computes a CRC-32 over a file's bytes.
 */
package com.zendeno.core.util.io;

import com.zendeno.core.util.io.tar.ArchiveInputStream;
import com.zendeno.core.util.io.tar.ArchiveOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.CRC32;

/**
 * File operations on analysis directories and archives.
 */
public class FileUtils {

    /**
     * Unpacks an archive into a directory, and closes it.
     */
    public static void extract(ArchiveInputStream in, File dir) throws IOException {
        try {
            TarArchiveEntry entry;
            // getNextEntry returns null after the last entry, which ends the loop.
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Parent directories are created here because the archive need not list a
                    // directory entry before the files inside it.
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        // The tar stream reads only up to the end of the current entry, so this
                        // copies just that entry's bytes.
                        in.transferTo(out);
                    }
                }
            }
        } finally {
            // Closed in finally, so the caller's stream is released even when writing a file
            // fails.
            in.close();
        }
    }

    /**
     * Packs the files of a directory, by their paths relative to it, and closes the archive.
     */
    public static void pack(ArchiveOutputStream out, File dir) throws IOException {
        try {
            packFiles(out, dir, "");
            // finish writes the archive's closing records; it runs only on success, while close
            // always runs.
            out.finish();
        } finally {
            out.close();
        }
    }

    private static void packFiles(ArchiveOutputStream out, File dir, String prefix) throws IOException {
        for (File file : dir.listFiles()) {
            String name = prefix + file.getName();
            if (file.isDirectory()) {
                // Directory entries end with "/" so they read back as directories, and the same
                // prefix is passed on to the files inside.
                out.putArchiveEntry(new TarArchiveEntry(name + "/"));
                out.closeArchiveEntry();
                packFiles(out, file, name + "/");
            } else {
                TarArchiveEntry entry = new TarArchiveEntry(name);
                // The size goes into the entry header before any content is written, so it has to
                // be known up front.
                entry.setSize(file.length());
                out.putArchiveEntry(entry);
                Files.copy(file.toPath(), out);
                out.closeArchiveEntry();
            }
        }
    }

    /**
     * Deletes a file or a directory with all it holds. With onExit, what cannot be deleted now is
     * deleted when the JVM exits. Returns whether everything is gone.
     */
    public static boolean delete(File file, boolean onExit) {
        // done turns false if any child is left behind, but the walk still tries every child.
        boolean done = true;
        // null for a plain file, which skips the loop.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                done &= delete(child, onExit);
            }
        }
        // A failed delete counts only if the file still exists, so a file that is already gone
        // counts as deleted.
        if (!file.delete() && file.exists()) {
            if (onExit) {
                file.deleteOnExit();
            }
            return false;
        }
        return done;
    }

    public static void move(File from, File to) throws IOException {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies a file, or the content of a directory into another; recursive copies sub-directories
     * too.
     */
    public static void copy(File from, File to, boolean recursive) throws IOException {
        // Anything that is not a directory is copied as one file, overwriting the target.
        if (!from.isDirectory()) {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        to.mkdirs();
        for (File file : from.listFiles()) {
            // Without recursive, only the directory's plain files are copied and its
            // subdirectories are skipped.
            if (!file.isDirectory()) {
                copy(file, new File(to, file.getName()), recursive);
            } else if (recursive) {
                copy(file, new File(to, file.getName()), true);
            }
        }
    }

    /**
     * The CRC-32 of a file's content.
     */
    public static long checksum(File file) throws IOException {
        CRC32 crc = new CRC32();
        // Reads in 64 KiB chunks, and only the n bytes actually read go into the checksum.
        byte[] buf = new byte[65536];
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            int n;
            while ((n = in.read(buf)) > 0) {
                crc.update(buf, 0, n);
            }
        }
        return crc.getValue();
    }
}
