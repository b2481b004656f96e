package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class FeatureFlags {

    /** Debug mode flag */
    public static boolean debugMode = false;

    /** Sound enabled */
    public static boolean soundEnabled = true;

    /** Auto-save enabled */
    public static boolean autoSave = true;

    /** Show hints in UI */
    public static boolean showHints = false;

    /** Story screens show no options menu */
    public static boolean hideOptionsMenu = false;
}
