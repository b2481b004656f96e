package com.google.android.gms.d;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): tells the failure listener of k the task's exception, unless it was removed.
 */
final class l implements Runnable {
    private final k<?> a;
    private final e<?> b;

    l(k<?> listener, e<?> task) {
        this.a = listener;
        this.b = task;
    }

    @Override
    public final void run() {
        synchronized (a.b) {
            if (a.c != null) {
                a.c.a(b.c());
            }
        }
    }
}
