package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class DefaultLevel {

    /** Default level */
    public static int level = 2;
}
