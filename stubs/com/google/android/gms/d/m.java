package com.google.android.gms.d;

import java.util.concurrent.Executor;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): runs a success listener on its executor when the task succeeded.
 */
final class m<TResult> implements o<TResult> {
    private final Executor executor;
    private final c<? super TResult> listener;

    m(Executor executor, c<? super TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void a(final e<TResult> task) {
        if (task.a()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.a(task.b());
                }
            });
        }
    }
}
