package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 *
 * Groups: Timing
 */
public class Timing {

    // === Timing Group ===
    /** Maximum retry attempts */
    public static int retryCount = 10;

    /** Expiry in milliseconds (8 hours) */
    public static long expiryMillis = 8 * 60 * 60 * 1000L;
}
