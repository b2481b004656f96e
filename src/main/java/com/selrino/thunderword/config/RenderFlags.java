/*
 * Holds three mutable static rendering switches, all false at start, with unsynchronized writes.
 */
package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class RenderFlags {

    public static boolean colorsDisabled = false;
    public static boolean singleTextViewOutput = false;
    public static boolean gridBuilderDisabled = false;
}
