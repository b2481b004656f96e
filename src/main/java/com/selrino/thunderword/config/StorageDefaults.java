package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class StorageDefaults {

    /** Use internal storage */
    public static boolean useInternalStorage = true;

    /** Verbose logging */
    public static boolean verboseLogging = false;

    /** Keep backups of saves */
    public static boolean keepBackups = false;

    /** Auto-open last story on launch */
    public static boolean autoOpenLast = true;

    /** Current working save file name */
    public static String currentSaveFileName = "savefile_current_story.storydata";

    /** Minimum free space in bytes (24MB) */
    public static long minFreeSpaceBytes = 24 * 1024 * 1024;

    /** Maximum cache size in bytes (64MB) */
    public static long maxCacheBytes = 64 * 1024 * 1024;

    /**
     * Private and starts false, so only code in this class can change or read it.
     */
    private static boolean lastStoryChecked = false;
}
