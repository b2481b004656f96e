package com.google.android.gms.d;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): told the result of a task that succeeded.
 */
public interface c<TResult> {
    void a(TResult result);
}
