package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class Timing {

    /** Number of recently found stories the start screen lists (0 hides the list) */
    public static int recentStoriesCount = 10;

    /** Age in milliseconds (8 hours) beyond which found stories are no longer listed as recent */
    public static long recentStoriesMaxAgeMillis = 8 * 60 * 60 * 1000L;
}
