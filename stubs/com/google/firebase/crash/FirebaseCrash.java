package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for the Firebase crash reporting service, which cannot be reached here: log lines and
 * reported throwables go to the device log instead of a server.
 */
public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void report(Throwable thrown) {
        Log.e(TAG, "report", thrown);
    }
}
