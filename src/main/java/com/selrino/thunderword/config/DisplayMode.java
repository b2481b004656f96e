package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class DisplayMode {

    public static int mode = 0;
    public static float cursorOffsetScale = 1.0f;
    public static boolean active = false;
    public static boolean applyBackColors = false;
    public static boolean applyBackgroundColor = false;
    public static boolean applyTracerColors = false;
    // windows hold their whole text (grid rows rebuilt, buffer chunks kept): each redraw shows it afresh
    public static boolean clearTextEachRun = true;
    public static boolean compactPadding = false;
    public static boolean paddingDisabled = false;
    public static boolean reuseLayoutParams = false;
    public static boolean showEmptyText = false;
    public static boolean useCustomColors = false;
    public static boolean useTextOverlay = false;
}
