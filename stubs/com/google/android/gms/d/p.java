package com.google.android.gms.d;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): the listeners of a task; a(task) tells each of them once.
 */
final class p<TResult> {
    private final Object lock = new Object();
    private final Queue<o<TResult>> listeners = new ArrayDeque<>();

    final void a(o<TResult> listener) {
        synchronized (lock) {
            listeners.add(listener);
        }
    }

    final void a(e<TResult> task) {
        while (true) {
            o<TResult> next;
            synchronized (lock) {
                next = listeners.poll();
            }
            if (next == null) {
                return;
            }
            next.a(task);
        }
    }
}
