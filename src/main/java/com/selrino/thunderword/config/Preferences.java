package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class Preferences {

    /** Remember last position */
    public static boolean rememberPosition = true;

    /** Startup mode */
    public static int startupMode = 0;

    /** Play background music */
    public static boolean playMusic = true;

    /** Volume level */
    public static int volumeLevel = 3;

    /** Show status bar */
    public static boolean showStatusBar = true;

    /** Vibrate on events */
    public static boolean vibrate = true;

    /** Idle timeout */
    public static long idleTimeoutSeconds = 120L;

    /** Allow anonymous usage statistics */
    public static boolean analyticsOptIn = false;

    /** Hide the transcript share message on the story screen */
    public static boolean hideTranscriptMessage = false;

    /** Story menu mode: 0 on, 2 off (local commands "menu set on/off") */
    public static int menuMode = 0;
}
