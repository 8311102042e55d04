/*
 * Gives the reasons a saved analysis is rejected and rebuilt.
 */
package com.zendeno.core.comm;

/**
 * Why a saved heap analysis was not reused: a file was missing, it was saved by another format
 * version, or the heap file changed.
 */
public enum FailureReason {
    MISSING, VERSION_MISMATCH, SIGNATURE_MISMATCH
}
