package com.google.android.gms.d;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): thrown when the result of a failed task is read.
 */
public class d extends RuntimeException {
    public d(Throwable cause) {
        super(cause);
    }
}
