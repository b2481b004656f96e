package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class Settings {

    /** Notifications enabled */
    public static boolean notifications = false;

    /** Last sync timestamp */
    public static long lastSyncTime = 0L;

    /** Next scheduled sync */
    public static long nextSyncTime = -1L;

    /** Font size level */
    public static int fontSizeLevel = 1;

    /** Keep screen on during play */
    public static boolean keepScreenOn = true;

    /** Auto-correct typos */
    public static boolean autoCorrect = true;

    /** Use dark theme */
    public static boolean darkTheme = false;

    /** Show timestamps */
    public static boolean showTimestamps = true;

    /** Text display speed */
    public static int textSpeed = 2;

    /** Play sounds on events */
    public static boolean soundOnEvents = true;

    /** Show animations */
    public static boolean animations = true;

    /** Number of columns */
    public static int columns = 2;

    /** Enable haptic feedback */
    public static boolean hapticFeedback = true;

    /** Invert colors in view */
    public static boolean invertColors = false;

    /** Fullscreen mode */
    public static boolean fullscreen = false;

    /** When true, hyperlink input goes to the line-input window instead of the clicked window */
    public static boolean hyperlinkToInputWindow = false;

    /** Show debug overlay */
    public static boolean debugOverlay = false;

    /** Start the engine stdin writer thread even when its input file is missing */
    public static boolean startWriterWithoutInputFile = false;
}
