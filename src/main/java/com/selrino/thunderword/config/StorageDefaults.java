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

    /** Minimum free space in bytes (64MB) in the blorb directory */
    public static long minFreeCacheBytes = 64 * 1024 * 1024;

    /**
     * Private and starts false, so only code in this class can change or read it.
     */
    private static boolean lastStoryChecked = false;
}
