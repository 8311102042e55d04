/*
 * Declares the single call that frees the resources an object holds.
 */
package com.zendeno.core.util;

/**
 * An object that holds resources, such as open files, until it is released.
 */
public interface Releasable {

	void release();
}
