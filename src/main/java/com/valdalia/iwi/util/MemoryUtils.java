/*
 * Reads the device's total memory through MemInfoReader once and caches it in a static field.
 */
package com.valdalia.iwi.util;

/**
 * Memory helpers.
 */
public final class MemoryUtils {

    private static long sTotalMemorySize = -1;

    private MemoryUtils() {
    }

    /**
     * Get total memory of the device.
     */
    public static long getTotalMemorySize() {
        // A negative value means not yet read, so the reader runs only until it yields a
        // non-negative size.
        if (sTotalMemorySize < 0) {
            MemInfoReader reader = new MemInfoReader();
            reader.readMemInfo();
            sTotalMemorySize = reader.getTotalSize();
        }
        return sTotalMemorySize;
    }
}
