package com.google.android.gms.d;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): told when a task completes.
 */
public interface a_2<TResult> {
    void a(e<TResult> task);
}
