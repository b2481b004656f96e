package com.selrino;

import android.os.Handler;

public class AppGlobals {
    public static int counter;
    public static boolean enabled;
    public static String label;
    /**
     * Starts null; must be set before scheduleFileScan runs.
     */
    public static Handler scanHandler;
    
    static {
        AppGlobals.enabled = true;
        AppGlobals.counter = 0;
        AppGlobals.label = "";
        AppGlobals.scanHandler = null;
    }
}
