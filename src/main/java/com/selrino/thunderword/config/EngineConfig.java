package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 *
 * Groups: Engine Config
 */
public class EngineConfig {

    public static boolean autoStartServiceOnAppLaunch = true;
}
