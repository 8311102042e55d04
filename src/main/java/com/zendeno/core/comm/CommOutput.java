/*
 * Names the places where a heap analysis is stored; only MEMORY avoids files.
 */
package com.zendeno.core.comm;

/**
 * Where a heap's analysis is kept: MEMORY keeps no files, TAR and TAR_GZ pack it into an archive
 * beside the output file, and OFFLINE (as every other mode) keeps it in a directory beside it.
 */
public enum CommOutput {
    OFFLINE, MEMORY, TAR, TAR_GZ
}
