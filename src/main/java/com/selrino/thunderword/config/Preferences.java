package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class Preferences {

    /** Window text is appended from the pending styled chunks when there are any */
    public static boolean appendPendingChunks = true;

    /** Story screen layout: 0 and 1 with the toolbar, 2 without */
    public static int layoutMode = 0;

    /** Engine output events do not redraw the story screen */
    public static boolean skipOutputRedraw = true;

    /** Volume level */
    public static int volumeLevel = 3;

    /** The error text view is not refreshed */
    public static boolean skipErrorTextRefresh = true;

    /** The status text view is not refreshed */
    public static boolean skipStatusTextRefresh = true;

    /** Delay in milliseconds before a scheduled recreate of the story screen */
    public static long recreateDelayMillis = 120L;

    /** The running story is to be interrupted with the bottom overlay */
    public static boolean storyInterruptionPending = false;

    /** Hide the transcript share message on the story screen */
    public static boolean hideTranscriptMessage = false;

    /** Story menu mode: 0 on, 2 off (local commands "menu set on/off") */
    public static int menuMode = 0;
}
