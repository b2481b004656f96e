package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class InputOptions {

    /** Vibrate on tap */
    public static boolean vibrateOnTap = false;

    /** Tap to advance text */
    public static boolean tapToAdvance = true;

    /** Swipe gestures enabled */
    public static boolean swipeEnabled = false;
}
