/*
 * Process-wide static settings, given defaults when the class loads.
 */
package com.selrino;

import android.os.Handler;

public class AppGlobals {
    public static int versionCode;
    public static boolean crashReportingEnabled;
    public static String packageName;
    /**
     * Stays null until assigned, yet scheduleFileScan posts to it directly.
     */
    public static Handler scanHandler;
    
    static {
        AppGlobals.crashReportingEnabled = true;
        AppGlobals.versionCode = 0;
        AppGlobals.packageName = "";
        AppGlobals.scanHandler = null;
    }
}
