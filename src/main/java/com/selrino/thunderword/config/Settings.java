package com.selrino.thunderword.config;

/**
 * Application-wide configuration values.
 */
public class Settings {

    /** Notifications enabled */
    public static boolean notifications = false;

    /** Delay in milliseconds before the engine setup runs on the service handler */
    public static long engineSetupDelayMillis = 0L;

    /** Next scheduled sync */
    public static long nextSyncTime = -1L;

    /** RemGlk init: 0 has the stdin writer send the init payload, only 1 runs initRemGlkScreen */
    public static int remGlkInitMode = 1;

    /** Load the engine through NativeEngineLoaderHolder instead of NativeEngineHolder */
    public static boolean useEngineLoader = true;

    /** Wait 8 s before the native printf test */
    public static boolean waitBeforePrintfTest = true;

    /** Run the native printf test after the stdio redirect is set up */
    public static boolean runPrintfTest = false;

    /** Skip the stray native "referenceTable" stdout lines */
    public static boolean skipReferenceTableLines = true;

    /** Engine stdin mode passed to the native redirect setup (0 and 1 use the input file) */
    public static int engineInputMode = 2;

    /** Play sounds on events */
    public static boolean soundOnEvents = true;

    /** Let opening the stdin file create it when it is missing */
    public static boolean createMissingInputFile = true;

    /** Engine stdout mode passed to the native redirect setup (0 starts the stdout reader) */
    public static int engineOutputMode = 2;

    /** The stdin writer thread loops logging its status */
    public static boolean writerStatusLogging = true;

    /** Append the engine's stdout lines to the text output */
    public static boolean appendStdOutLines = false;

    /** Every native engine error stops the engine, not only codes above 100 */
    public static boolean stopOnAnyEngineError = false;

    /** When true, hyperlink input goes to the line-input window instead of the clicked window */
    public static boolean hyperlinkToInputWindow = false;

    /** Show debug overlay */
    public static boolean debugOverlay = false;

    /** Start the engine stdin writer thread even when its input file is missing */
    public static boolean startWriterWithoutInputFile = false;
}
