package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class FeatureFlags {

    /** Window text is not appended (the redraw only logs "skip") */
    public static boolean skipWindowTextAppend = false;

    /** The engine service does not start the web servers during setup */
    public static boolean skipWebServerStart = true;

    /** Auto-save enabled */
    public static boolean autoSave = true;

    /** Show hints in UI */
    public static boolean showHints = false;

    /** Story screens show no options menu */
    public static boolean hideOptionsMenu = false;
}
