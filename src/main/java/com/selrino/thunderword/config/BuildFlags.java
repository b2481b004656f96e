package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class BuildFlags {

    public static boolean flag = false;
    public static boolean enabled = false;
    public static boolean autoResponseDisabled = false;
    public static boolean hermesEventBus = false;
    public static boolean useHermes = false;
    public static boolean multiProcess = false;
    public static boolean keepEventBusRegistered = false;
    public static boolean disableTopWindowLinks = false;
    public static boolean engineLifecycleLogging = false;
    public static boolean eventsDisabled = false;
    public static boolean limitInitOnce = false;
    public static boolean sendLatestText = false;
    /** Story input is classified here (meta commands, local commands, errors) and the field cleared once used */
    public static boolean storyInputMode = true;
    public static boolean verboseInput = false;
}
