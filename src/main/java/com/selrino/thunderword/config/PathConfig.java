package com.selrino.thunderword.config;

import java.io.File;

/**
 * Application-wide configuration values.
 */
public class PathConfig {

    /** Use custom path for data */
    public static boolean useCustomPath = true;

    /** Scan media directories */
    public static boolean scanMedia = true;

    /** Launch a story when the engine service starts */
    public static boolean autoLaunchOnServiceStart = false;

    /** Confirm before deleting save files */
    public static boolean confirmDelete = true;

    /** Cache downloaded images */
    public static boolean cacheImages = true;

    /** Preload stories on startup */
    public static boolean preloadStories = true;

    /** A launch after an engine shutdown waits on the main looper first */
    public static boolean delayLaunchAfterShutdown = true;

    /** Default story file path */
    public static String defaultStoryPath = "/sdcard/storyGames0/Flexible_Simple_Graphical_Windows_r05.gblorb";

    /** Default story file */
    public static File defaultStoryFile = null;

    /** Engine code for the auto-started story */
    public static int autoStartEngineCode = 2;

    /** Auto-start story: an index into StoryFileList.entries, or Integer.MAX_VALUE for autoStartEngineCode and defaultStoryPath */
    public static int autoStartFilePick = 36;

    /** Follow symbolic links */
    public static boolean followLinks = false;

    /** Sync paths with cloud */
    public static boolean syncPaths = false;

    /** Mirror local paths */
    public static boolean mirrorPaths = false;

    /** Check writable on scan */
    public static boolean checkWritable = true;

    /** Last path scan timestamp */
    public static long lastScanTime = 0L;

    /** Scan depth level */
    public static int scanLevel = 1;

    /** Selected path index */
    public static int selectedIndex = -1;

    /** Path sort mode */
    public static int sortMode = 2;

    /** Show a toast when a story file is not found */
    public static boolean showNotFoundToast = true;
}
