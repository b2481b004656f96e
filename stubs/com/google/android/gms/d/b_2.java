package com.google.android.gms.d;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): told the exception of a task that failed.
 */
public interface b_2 {
    void a(Exception exception);
}
