package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class InputOptions {

    /** Input payloads are posted empty, without building their JSON */
    public static boolean skipPayloadJson = false;

    /** Tap to advance text */
    public static boolean tapToAdvance = true;

    /** Swipe gestures enabled */
    public static boolean swipeEnabled = false;
}
