/*
 * Holds five mutable static timer switches, all false at start; each is an independent field, not
 * one combined state.
 */
package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class TimerFlags {

    public static boolean alternateDelay = false;
    public static boolean engineStanza = false;
    public static boolean timerPending = false;
    public static boolean timerDisabled = false;
    public static boolean timersStopped = false;
}
