package com.selrino.thunderword.config;

import android.util.DisplayMetrics;

/**
 * Application-wide configuration values.
 */
public class DisplayState {

    /** Screen display metrics */
    public static DisplayMetrics displayMetrics = null;

    /** Measured width in pixels of the main text view, as OverlayView reads it */
    public static int mainViewWidth = 0;

    /** Text scale factor */
    public static float textScale = 15f;
}
