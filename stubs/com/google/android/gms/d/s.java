package com.google.android.gms.d;

import java.util.concurrent.Callable;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): runs a callable and completes its task with the result or the exception.
 */
final class s<TResult> implements Runnable {
    private final r<TResult> a;
    private final Callable<TResult> b;

    s(r<TResult> task, Callable<TResult> callable) {
        this.a = task;
        this.b = callable;
    }

    @Override
    public final void run() {
        try {
            a.a(b.call());
        } catch (Exception e) {
            a.a(e);
        }
    }
}
