package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 *
 * Groups: Rendering Toggle
 */
public class RenderToggle {

    // === Rendering Toggle Group ===
    /** Enable antialiasing */
    public static boolean antialias = true;
}
