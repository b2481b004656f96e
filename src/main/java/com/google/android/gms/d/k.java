/*
 * Failure listener wrapper: when told of a task that did not succeed, it posts l to the executor
 * unless the listener has been cleared.
 */
package com.google.android.gms.d;

import java.util.concurrent.Executor;

final class k<TResult> implements o<TResult> {
    private final Executor a;
    b_2 c;
    /**
     * Lock guarding c.
     */
    final Object b = new Object();

    public k(Executor executor, b_2 listener) {
        this.a = executor;
        this.c = listener;
    }

    @Override
    public final void a(e<TResult> task) {
        // For r, a() is also false while a task is incomplete.
        if (!task.a()) {
            synchronized (this.b) {
                if (this.c == null) {
                    return;
                }
            }
            // Runs outside the lock so the listener never holds b.
            this.a.execute(new l(this, task));
        }
    }
}
