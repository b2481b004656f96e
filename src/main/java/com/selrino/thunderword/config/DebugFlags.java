/*
 * Holds public static booleans, all false at start. Code in the process can flip any of them at
 * runtime. Writes are not synchronized, so one thread's change is not guaranteed to be seen by
 * another thread.
 */
package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class DebugFlags {

    public static boolean traceImages = false;
    public static boolean traceAppend = false;
    public static boolean redrawAuditLogging = false;
    public static boolean auditEnabled = false;
    public static boolean logKeystrokeBehavior = false;
    public static boolean logDataSends = false;
    public static boolean traceTextViews = false;
    public static boolean traceCursor = false;
    public static boolean logHyperlinks = false;
    public static boolean logGridRebuild = false;
    public static boolean logAppends = false;
    /**
     * keystrokeLogging and logKeystrokeBehavior are separate fields; setting one leaves the other
     * unchanged.
     */
    public static boolean keystrokeLogging = false;
    public static boolean verboseStringPass = false;
    public static boolean verboseNewlines = false;
    public static boolean verboseEndSequence = false;
    public static boolean traceWindowText = false;
    public static boolean traceRedraw = false;
    public static boolean traceBackColor = false;
    public static boolean logTextGrid = false;
    public static boolean logStyleActions = false;
    public static boolean logStdOutLines = false;
    public static boolean logBackColor = false;
    public static boolean hyperlinkDebug = false;
    public static boolean debugLogging = false;
    /**
     * backColorTrace, traceBackColor and logBackColor are three independent fields; each must be
     * set on its own.
     */
    public static boolean backColorTrace = false;
}
