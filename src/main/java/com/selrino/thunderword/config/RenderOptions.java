package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class RenderOptions {

    /** Word wrap text */
    public static boolean wrapText = true;

    /** Trim trailing whitespace */
    public static boolean trimTrailing = true;

    /** Window views keep their existing FrameLayout params instead of new ones */
    public static boolean reuseFrameLayoutParams = false;

    /** Smooth scrolling */
    public static boolean smoothScroll = true;

    /** Compact line spacing */
    public static boolean compactSpacing = false;

    /** Newline consolidation (setting codes 1000 off, 1001 on) */
    public static boolean newlineConsolidation = false;

    /** Symbol shown for consolidated newlines: empty, or the return symbol */
    public static String newlineSymbol = "";

    /** Show images in display output */
    public static boolean showImages = true;

    /** Trim leading whitespace */
    public static boolean trimLeading = true;

    /** On-screen rendering debug details */
    public static boolean onscreenDebug = false;

    /** Whitespace handling mode, 1 trims trailing whitespace of trimmed chunks */
    public static int whitespaceMode = 0;

    /** Leading trim mode, 1 trims leading whitespace of reversed chunks */
    public static int trimLeadingMode = 0;

    /** Trim mode */
    public static int trimMode = 0;

    /** Empty story paragraphs are left out until the local command "empty lines on" */
    public static boolean suppressEmptyLines = true;
}
