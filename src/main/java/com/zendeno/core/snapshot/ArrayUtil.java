/*
 * Binary-searches the leading part of a sorted int array, leaving the values at toIndex and beyond
 * out of the search.
 */
package com.zendeno.core.snapshot;

import java.util.Arrays;

public class ArrayUtil {

    /**
     * Searches a[0..toIndex) as Arrays.binarySearch does: a miss returns -(insertion point) - 1.
     */
    public static int binarySearch(int[] a, int key, int toIndex) {
        // The range must be sorted ascending; a toIndex beyond a.length throws.
        return Arrays.binarySearch(a, 0, toIndex, key);
    }
}
