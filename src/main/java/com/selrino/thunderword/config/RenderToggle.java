package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class RenderToggle {

    /** Enable antialiasing */
    public static boolean antialias = true;
}
