package com.selrino.thunderword.config;

import android.util.DisplayMetrics;

/**
 * Application-wide configuration values.
 */
public class DisplayState {

    /** Screen display metrics */
    public static DisplayMetrics displayMetrics = null;

    /** Current density index */
    public static int densityIndex = 0;

    /** Text scale factor */
    public static float textScale = 15f;
}
