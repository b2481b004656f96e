package com.google.android.gms.d;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): a listener that a task keeps until it completes.
 */
interface o<TResult> {
    void a(e<TResult> task);
}
