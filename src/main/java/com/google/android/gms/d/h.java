/*
 * Creates r tasks that are already finished with a value or an exception, or that run a Callable
 * on a given executor.
 */
package com.google.android.gms.d;

import com.google.android.gms.common.internal.ad;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class h {
    public static <TResult> e<TResult> a(TResult tResult) {
        r<TResult> task = new r<>();
        task.a(tResult);
        return task;
    }

    public static <TResult> e<TResult> a(Exception exception) {
        r<TResult> task = new r<>();
        task.a(exception);
        return task;
    }

    /**
     * Both null checks run before any task exists, so bad arguments fail at once.
     */
    public static <TResult> e<TResult> a(Executor executor, Callable<TResult> callable) {
        ad.a(executor, "Executor must not be null");
        ad.a(callable, "Callback must not be null");
        r<TResult> task = new r<>();
        // The task is returned at once; the callable is only handed to the executor here.
        executor.execute(new s(task, callable));
        return task;
    }
}
