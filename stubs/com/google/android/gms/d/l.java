package com.google.android.gms.d;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): tells the failure listener of k the task's exception, unless it was removed.
 */
final class l implements Runnable {
    private final k<?> listener;
    private final e<?> task;

    l(k<?> listener, e<?> task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (listener.b) {
            if (listener.c != null) {
                listener.c.a(task.c());
            }
        }
    }
}
