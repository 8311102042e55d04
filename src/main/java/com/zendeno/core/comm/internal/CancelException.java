package com.zendeno.core.comm.internal;

/**
 * Thrown when a running command sees that cancel() was called.
 */
public class CancelException extends RuntimeException {
}
