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

    /** Show hidden files in file picker */
    public static boolean showHiddenFiles = false;

    /** Confirm before deleting save files */
    public static boolean confirmDelete = true;

    /** Cache downloaded images */
    public static boolean cacheImages = true;

    /** Preload stories on startup */
    public static boolean preloadStories = true;

    /** Compress save files */
    public static boolean compressSaves = true;

    /** Default story file path */
    public static String defaultStoryPath = "/sdcard/storyGames0/Flexible_Simple_Graphical_Windows_r05.gblorb";

    /** Default story file */
    public static File defaultStoryFile = null;

    /** Current path mode */
    public static int pathMode = 2;

    /** Maximum search depth */
    public static int maxDepth = 36;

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

    /** Preview folder contents when browsing */
    public static boolean showPreview = true;
}
