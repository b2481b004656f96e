package com.selrino.thunderword;

public class NetworkPorts {

    /**
     * Mutable statics, not constants, so these defaults can be changed at runtime from anywhere in
     * the app.
     */
    public static int maxRetries = 7;
    public static int primaryPort = 5100;
    public static int secondaryPort = 5200;

    public static int debugPort = 5001;
    public static int proxyPort = 12000;
    public static int serverPort = 7000;
    public static int relayPort = 7100;

    public static boolean debugMode = false;
    public static boolean verbose = false;
    public static boolean enabled = true;
    public static float volume = 0.0F;
    public static int selectedIndex = 0;
}
