package com.google.android.gms.d;

import java.util.concurrent.Callable;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): runs a callable and completes its task with the result or the exception.
 */
final class s<TResult> implements Runnable {
    private final r<TResult> task;
    private final Callable<TResult> callable;

    s(r<TResult> task, Callable<TResult> callable) {
        this.task = task;
        this.callable = callable;
    }

    @Override
    public final void run() {
        try {
            task.a(callable.call());
        } catch (Exception e) {
            task.a(e);
        }
    }
}
