/*
 * A tar writer over any output stream, adding nothing to its base class.
 */
package com.zendeno.core.util.io.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.OutputStream;

/**
 * Writes a tar archive.
 */
public class ArchiveOutputStream extends TarArchiveOutputStream {
    public ArchiveOutputStream(OutputStream out) {
        super(out);
    }
}
