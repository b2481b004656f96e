package com.google.android.gms.d;

import com.google.android.gms.tasks.TaskExecutors;

import java.util.concurrent.Executor;

/**
 * Stand-in for a Google Play services internal that no registry serves under this name (the task
 * classes of com.google.android.gms.d): the main-thread executor, handed on to the served one.
 */
public final class g {
    public static final Executor a = TaskExecutors.MAIN_THREAD;
}
