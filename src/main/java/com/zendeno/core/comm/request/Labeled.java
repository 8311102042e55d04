/*
 * A contract with one method, for constants that supply a display label.
 */
package com.zendeno.core.comm.request;

/**
 * A constant shown to the user by its label.
 */
public interface Labeled {
    String getLabel();
}
