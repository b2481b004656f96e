package com.google.android.gms.d;

import java.util.concurrent.Executor;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): runs a completion listener on its executor.
 */
final class i<TResult> implements o<TResult> {
    private final Executor a;
    private final a_2<TResult> b;

    i(Executor executor, a_2<TResult> listener) {
        this.a = executor;
        this.b = listener;
    }

    @Override
    public final void a(final e<TResult> task) {
        a.execute(new Runnable() {
            @Override
            public void run() {
                b.a(task);
            }
        });
    }
}
