package com.google.android.gms.d;

import java.util.concurrent.Executor;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): runs a completion listener on its executor.
 */
final class i<TResult> implements o<TResult> {
    private final Executor executor;
    private final a_2<TResult> listener;

    i(Executor executor, a_2<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void a(final e<TResult> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.a(task);
            }
        });
    }
}
