/*
 * Keeps an in-memory ring of up to 120 ApplicationError records, keyed by slot, so they can be
 * shown on screen. log and logFull build a record through createRecord and pass it to stash. stash
 * takes the next counter value, maps it to a slot and overwrites whatever that slot held. The two
 * crash methods divide by zero to throw an ArithmeticException, either on the calling thread or on
 * a new thread.
 */
package com.selrino.apphelpersa.apperror;

import android.util.SparseArray;

import com.selrino.apphelpersa.logging.AsyncFileLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Internal application heap error logger facilities.
 */
public class ErrorLog {

    /**
     * Counts every stashed record. The value before the increment becomes the record's returned
     * index, so indices rise from 0.
     */
    public static AtomicInteger indexCounter = new AtomicInteger();
    /**
     * Keys are the index modulo 120, so slots run from 0 to 119 until the counter wraps. The
     * initial capacity of 8 grows as slots fill.
     */
    public static SparseArray<ApplicationError> records = new SparseArray<>(8);
    /**
     * Guards records between stash and readers outside this class. Those readers synchronize on
     * this object, not on the ErrorLog class monitor that the synchronized methods hold.
     */
    public static final Object lock = new Object();

    public static synchronized int stash(ApplicationError toStash) {
        final int idx = indexCounter.getAndIncrement();
        // ring buffer of the last 120 records
        int onIndex = idx % 120;
        synchronized (lock) {
            AsyncFileLogger.stripPackage("stash new ApplicationError index: " + idx + " hashIndex: " + onIndex + " hashSize: " + records.size());
            records.put(onIndex, toStash);
            return idx;
        }
    }

    /**
     * Null text fields become empty strings, so later replace calls on them cannot hit null.
     * appName is stored as given.
     */
    public static synchronized ApplicationError createRecord(int type, String appName, int appVersion, String package_name, String method, String args, String custom_error, String stacktrace) {
        final ApplicationError createLog = new ApplicationError();
        createLog.timestamp = System.currentTimeMillis();
        createLog.type = type;
        if (package_name == null) {
            createLog.packageName = "";
        } else {
            createLog.packageName = package_name;
        }
        if (method == null) {
            createLog.method = "";
        } else {
            createLog.method = method;
        }
        if (args == null) {
            createLog.args = "";
        } else {
            createLog.args = args;
        }
        if (custom_error == null) {
            createLog.customError = "";
        } else {
            createLog.customError = custom_error;
        }
        if (stacktrace == null) {
            createLog.stacktrace = "";
        } else {
            createLog.stacktrace = stacktrace;
        }
        createLog.appName = appName;
        createLog.appVersion = appVersion;
        return createLog;
    }

    public static synchronized int log(int type, String appName, int appVersion, String package_name, String method, String args, String custom_error) {
        // Same as logFull with an empty stack trace. Returns the counter index, not the ring slot.
        final ApplicationError createLog = createRecord(type, appName, appVersion, package_name, method, args, custom_error, "");
        return stash(createLog);
    }

    public static synchronized int logFull(int type, String appName, int appVersion, String package_name, String method, String args, String custom_error, String stacktrace) {
        final ApplicationError createLog = createRecord(type, appName, appVersion, package_name, method, args, custom_error, stacktrace);
        return stash(createLog);
    }

    public static void triggerCrash() {
        AsyncFileLogger.error("CRASHME123 called");
        // Integer division by zero throws ArithmeticException on the caller's thread, after the
        // log line above.
        int zero = 1/0;
    }

    public static void crashInThread() {
        Thread h = new Thread(new Runnable() {
            @Override
            public void run() {
                // The ArithmeticException escapes run, so it reaches the new thread's
                // uncaught-exception handling instead of the caller of crashInThread.
                float zero=2/0;
            } } );
        h.setName("ForceAppCrash");
        h.start();
    }

}
