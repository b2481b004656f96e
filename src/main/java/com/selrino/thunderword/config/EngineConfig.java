/*
 * Holds one mutable static switch, true unless code clears it.
 */
package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class EngineConfig {

    public static boolean autoStartServiceOnAppLaunch = true;
}
