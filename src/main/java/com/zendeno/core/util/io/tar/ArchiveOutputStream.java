package com.zendeno.core.util.io.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.OutputStream;

/**
 * Writes a tar archive; long paths and large files are allowed.
 */
public class ArchiveOutputStream extends TarArchiveOutputStream {
    public ArchiveOutputStream(OutputStream out) {
        super(out);
        setLongFileMode(LONGFILE_POSIX);
        setBigNumberMode(BIGNUMBER_POSIX);
    }
}
