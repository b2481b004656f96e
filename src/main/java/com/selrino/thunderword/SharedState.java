/*
 * Two mutable static values: a peak memory byte count and a storage permission flag.
 */
package com.selrino.thunderword;

public class SharedState {

    public static long peakMemoryBytes = 0L;
    public static boolean storagePermissionConfirmed = false;

}
