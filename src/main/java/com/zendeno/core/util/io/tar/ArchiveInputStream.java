/*
 * A tar reader over any input stream, adding nothing to its base class.
 */
package com.zendeno.core.util.io.tar;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.InputStream;

/**
 * Reads a tar archive.
 */
public class ArchiveInputStream extends TarArchiveInputStream {
    public ArchiveInputStream(InputStream in) {
        super(in);
    }
}
