/*
 * Derives profileDir and blorbDir from dataRoot and profileName once, at class initialization;
 * reassigning either later leaves the derived paths unchanged.
 */
package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class Paths {

    // -----------------------------
    public static String dataRoot = "/sdcard/ThunderwordData0/";
    public static String profileName = "standard";
    public static String profileDir = dataRoot+profileName+"/";
    public static String blorbDir = profileDir+"blorbA";
    // -----------------------------

    public static int pathVersion = 1;

}
