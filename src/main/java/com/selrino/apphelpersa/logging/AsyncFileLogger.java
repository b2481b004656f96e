package com.selrino.apphelpersa.logging;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Usage: import com.selrino.apphelpersa.logging.AsyncFileLogger; ...then: AsyncFileLogger.(info/warn/verbose/etc);
 * Log output goes to ADB output and, when file logging is enabled, also to a log file in the phone storage.
 * Enabling/disabling file logging is set using 'writeToFile' near the top.
 * When set false, file write operations are skipped which makes this logger fast when disabled.
 * <p>
 * </p><p>
 * Log message format to file looks like this:
 * UTC date, level letter (V, D, I, W or E), "/", the tag, ": ", then Class.method@line: message.
 * </p>
 */

public class AsyncFileLogger {

    /**
     * Shared formatter for file timestamps. Locale.US keeps digits and separators the same on
     * every device locale.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    static {
        // Timestamps are written in UTC, so entries do not shift when the device time zone
        // changes.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Directory for log files. The writer thread reads it for every entry, so a new value applies
     * from the next write.
     */
    public static File logDir = null;

    /**
     * Fixed once when the class loads, so a process writes a single file per tag. For example, tag
     * "app" gives "app_<millis>.log".
     */
    private static final String logFileSuffix = "_" + System.currentTimeMillis() + ".log";
    /**
     * When false, the logging methods only print to logcat and nothing is queued.
     */
    private static boolean writeToFile = false;

    private static String tag = "<tag unset>";
    private static AsyncFileLogger.LogLevel level = LogLevel.V;

    /**
     * These counters are updated by the writer thread and are kept only for diagnostics.
     */
    public static int exceptionCount = 0;
    public static int droppedCount = 0;
    public static int writeCount = 0;

    /**
     * Unbounded queue: offer never blocks the logging thread, and entries wait here until the
     * writer takes them.
     */
    private static final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    /**
     * Writes each entry on its own by opening the file in append mode, writing, and closing it
     * again.
     */
    private static Runnable writerTask = new Runnable() {
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public void run() {
            try {
                while(true) {
                    // Blocks until an entry arrives, so the thread idles rather than polls.
                    String log = queue.take();
                    if(log == null) { break; }

                    writeCount++;

                    // The path is rebuilt for each entry, so a later setTag sends the following
                    // entries to a different file.
                    String fileName = logDir + File.separator + tag + logFileSuffix;
                    // The hope here is that this will append to the end of the file if it exists, or create it if not.
                    File file = new File(fileName);

                    // File.getFreeSpace is available from Gingerbread (API 9) onwards
                    if( Build.VERSION.SDK_INT > 8 ) {
                        // 25<<20 = 26,214,400 bytes (25 MiB). Below that free space, the entry is
                        // discarded and counted in droppedCount.
                        if( logDir.getFreeSpace() < 25<<20 ) {
                            Log.e(tag, "ALog not recording to disk, path: " + logDir + " " +
                                    "(fileName: " + fileName + ") " +
                                    "free space: " + logDir.getFreeSpace() + " " +
                                    "space below minimum " + (25<<20));
                            droppedCount++;
                            continue;
                        }
                    }

                    // writeCount is already incremented here, so only writes 1 and 2 are
                    // announced.
                    if( writeCount < 3 ) {
                        // log the first few writes, just for debugging
                        Log.w(tag, "ALog writing to disk file: " + fileName + " using path setting: " + logDir);
                    }
                    FileWriter writer = null;
                    // Until the close below is reached, the finally block closes the writer.
                    boolean closeStarted = false;
                    try {
                        // Append mode creates the file if it is missing and otherwise adds to its
                        // end.
                        writer = new FileWriter(file, true);
                        writer.write(log);
                        closeStarted = true;
                        writer.close();
                    } catch(IOException e) {
                        exceptionCount++;
                    } finally {
                        if(writer != null && !closeStarted) {
                            try {
                                writer.close();
                            } catch(IOException e) {
                                exceptionCount++;
                            } catch(IllegalStateException e) {
                                // error() runs on this writer thread. With file logging on, it
                                // queues another entry for this same loop.
                                error("IllegalStateException (total exception count: " + exceptionCount
                                        + " ) in ALog writing file " + fileName + " "
                                        + "exception: " + e.getMessage());
                                error("exception details: " + stackTraceToString(e));
                                exceptionCount++;
                            } catch(Exception e) { // e.g. NullPointerException
                                error("Exception in ALog writing " + e.getMessage());
                                exceptionCount++;
                            }
                        }
                    }
                }
            } catch(InterruptedException e) {
                // Once interrupted, the writer thread ends and queued entries are no longer
                // written.
                exceptionCount++;
            }
        }
    };

    // Start the background thread that writes queued entries to the file.
    static {
        // One writer thread per process, started when the class is first used.
        new Thread(writerTask).start();
    }

    /**
     * Return the stack frame at index 5, expected to be the caller of the public logging method.
     * This seems very fragile, could break easily
     */
    private static CallerFrame callerFrame() {
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        // Index 5 assumes exactly callerFrame, formatMessage and one public logging method lie
        // above the caller. Adding or removing a wrapper layer changes which frame gets reported.
        return new CallerFrame(frames[5]);
    }

    /**
     * Format the message and prefix it with the caller's class, method and line.
     * @param message The string passed in
     * @return The message formatted
     */
    private static final String formatMessage(String message, Object ... args) {
        try{
            // Use a general String.format to process the Object varargs data including format and args
            if( args.length > 0 ) {
                // Formatting runs only when args are given, so a message containing '%' with no
                // args is left untouched.
                message = String.format(message, args);
            }
        } catch (Exception e) {
            // The unformatted message is still logged. error() is called without args, so it
            // cannot fail here again.
            error("Exception in ALog getMessage");
        }
        CallerFrame frame = callerFrame();
        return frame.className + "." + frame.methodName + "@" + frame.lineNumber + ": " + message;
    }

    /**
     * Get the class name, excluding package.
     * @param className in the frame
     * @return the last part after last dot (full package + class name included)
     */
    private static String shortClassName(String className) {
        // "com.example.Foo$1" becomes "Foo$1". A name without a dot is returned unchanged.
        int lastDot = className.lastIndexOf(".");
        if(lastDot != -1) {
            className = className.substring(lastDot + 1);
        }
        return className;
    }


    /** Logs a message at info level; the name is the one the callers use. */
    public static void stripPackage(String message, Object ... args) { info(message, args); }

    public static void logWithCodeLocation(String message, Object ... args) { info(message, args); }

    public static void logMessage(String message, Object ... args) { info(message, args); }

    public static void logError(String message, Object ... args) { error(message, args); }

    public static void logException(String message, Throwable thrown, Object ... args) { error(message, thrown, args); }

    public static void setLevel(final LogLevel newLevel) { level = newLevel; }

    public static void setTag(final String newTag) { tag = newTag; }

    public static void verbose(String message, Object ... args) {
        // A lower value means more verbose. With level W set, only warn and error pass this check.
        if(level.getValue() <= LogLevel.V.getValue()){
            // Only log if the level is adequate.
            message = formatMessage(message, args);
            Log.v(tag, message);
            if(writeToFile) {
                enqueue(LogLevel.V, message);
            }
        }
    }

    public static void debug(String message, Object ... args) {
        if(level.getValue() <= LogLevel.D.getValue()){
            message = formatMessage(message, args);
            Log.d(tag, message);
            if(writeToFile) {
                enqueue(LogLevel.D, message);
            }
        }
    }

    public static void info(String message, Object ... args) {
        if(level.getValue() <= LogLevel.I.getValue()){
            message = formatMessage(message, args);
            Log.i(tag, message);
            if(writeToFile) {
                enqueue(LogLevel.I, message);
            }
        }
    }

    public static void warn(String message, Object ... args) {
        if(level.getValue() <= LogLevel.W.getValue()){
            message = formatMessage(message, args);
            Log.w(tag, message);
            if(writeToFile) {
                enqueue(LogLevel.W, message);
            }
        }
    }

    /**
     * The throwable goes to logcat directly, and its trace text goes to the file.
     */
    public static void warn(String message, Throwable thrown, Object ... args) {
        if(level.getValue() <= LogLevel.W.getValue()){
            message = formatMessage(message, args);
            Log.w(tag, message, thrown);
            if(writeToFile) {
                enqueue(LogLevel.W, message, thrown);
            }
        }
    }

    public static void error(String message, Object ... args) {
        if(level.getValue() <= LogLevel.E.getValue()){
            message = formatMessage(message, args);
            Log.e(tag, message);
            if(writeToFile) {
                enqueue(LogLevel.E, message);
            }
        }
    }

    public static void error(String message, Throwable thrown, Object ... args) {
        if(level.getValue() <= LogLevel.E.getValue()){
            message = formatMessage(message, args);
            Log.e(tag, message, thrown);
            if(writeToFile) {
                enqueue(LogLevel.E, message, thrown);
            }
        }
    }

    public static String stackTraceToString(Throwable thrown) {
        if(thrown != null) {
            Throwable exception = thrown;
            while(exception != null) {
                // Traces caused by UnknownHostException are suppressed.
                if(exception instanceof UnknownHostException) {
                    return "";
                }
                exception = exception.getCause();
            }
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            thrown.printStackTrace(pw);
            String trace = sw.toString();
            return trace;
        }
        // A null throwable gives an empty string, never null.
        return "";
    }

    private static void enqueue(AsyncFileLogger.LogLevel level, String message) {
        enqueue(level, message, null);
    }

    private static void enqueue(AsyncFileLogger.LogLevel level, String message, Throwable thrown) {
        String timestamp = dateFormat.format(new Date()); // "yyyy-MM-dd HH:mm:ss.SSS", Locale.US
        // Example line: "<utc timestamp> W/mytag: Foo.bar@42: text" followed by a newline.
        message = timestamp + " " + level.toString() + "/" + tag + ": " + message + "\n";
        if(thrown != null) {
            String trace = stackTraceToString(thrown);
            message = message + trace + "\n";
        }
        // Always succeeds on an unbounded queue.
        queue.offer(message);
    }

    /**
     * The constant names are the level letters written to the file. A higher value means higher
     * severity.
     */
    public static enum LogLevel {
        V(1),
        D(2),
        I(3),
        W(4),
        E(5);

        LogLevel(int v) {
            value = v;
        }

        private int value;

        int getValue() {
            return value;
        }
    }

    /**
     * Extract information from a stack frame
     */
    private static class CallerFrame {
        String className;
        String methodName;
        int lineNumber;

        CallerFrame(StackTraceElement stackTraceElement ) {
            className = shortClassName( stackTraceElement.getClassName() );
            methodName = stackTraceElement.getMethodName();
            lineNumber = stackTraceElement.getLineNumber();
        }
    }

}
