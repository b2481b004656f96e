package com.helpers.threading;

/**
 * Sleeps the calling thread, treating an interruption as the end of the sleep.
 */
public class ThreadSleeper {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
