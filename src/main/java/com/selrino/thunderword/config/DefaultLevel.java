package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 *
 * Groups: Default Level
 */
public class DefaultLevel {

    // === Default Level Group ===
    /** Default level */
    public static int level = 2;
}
