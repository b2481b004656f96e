/*
 * Connects the Java side to a native interpreter through its standard streams. The constructor
 * builds the input and output paths under the app's files directory and, in modes 0 and 1, opens a
 * truncating writer on the input file. It then starts a thread that asks the native engine to
 * redirect its stdio to those paths and posts a RefreshEvent when that call returns.
 * startStdIoThreads needs the constructor to have run; it starts a stdout reader that forwards
 * lines to Registry.textOutput and, in file modes, a writer thread that can send the init payload.
 * sendPayload and stopThreads share the instance monitor and StateHolder.runState.state, and
 * stopThreads clears the volatile flags both loops poll.
 */
package com.selrino.thunderword.interpreterengine;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.helpers.threading.ThreadSleeper;
import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.remglkjsonkeep.RemGlkStash;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.config.BuildFlags;
import com.selrino.thunderword.config.DebugFlags;
import com.selrino.thunderword.config.Settings;
import com.selrino.thunderword.enginestate.EngineStatusEvent;
import com.selrino.thunderword.events.RefreshEvent;
import com.selrino.thunderword.windowstate.EngineExitEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Bridges Java and the native interpreter's standard streams. Stdout is read line by line from the
 * file at outputPath. Stdin goes through the file at inputPath in modes 0 and 1 of
 * Settings.engineInputMode, or straight to queueToStandardInput in mode 2.
 */
public class StdioEngineBridge {
    /**
     * Static, so it counts redirect setups across every instance in the process; it is only read
     * for logging.
     */
    private static int redirectSetupCount = 0;

    private Context context;
    private Thread stdInThread;

    private Thread stdOutThread;

    /**
     * Set only in modes 0 and 1. prepareOutputFile and the file-mode branch of startStdIoThreads
     * dereference it, so they rely on one of those modes.
     */
    protected File inputFile = null;

    /**
     * Assigned by the stdin writer thread to its own Runnable as that thread starts.
     */
    public Runnable stdInRunnable = null;

    public BufferedWriter stdInWriter = null;
    /**
     * The writer that sendPayload uses in file modes. It is null until an open succeeds, and
     * prepareOutputFile replaces it each time it opens the input file.
     */
    public OutputStreamWriter stdInStreamWriter = null;

    // flag that keeps the stdin writer loop running
    public volatile boolean keepWriting = true;

    // flag used to control the BufferedReader for stdout
    public volatile boolean keepReadingStdOut = true;

    /**
     * Counts every line the stdout reader takes in, skipped ones included, while the two counters
     * below count only lines appended to or enqueued on Registry.textOutput.
     */
    public int stdOutLineCount = 0;

    public int stdOutForwardCount = 0;
    public int stdOutLogCount = 0;

    // bug workaround count
    public int bugWorkaroundSkipCount = 0;

    // store the paths
    public String outputPath;
    public String inputPath;

    /**
     * The paths come from joining the File's string form with "/output" and "/input", so both sit
     * directly in the app's files directory.
     */
    public StdioEngineBridge(Context context) {
        this.context = context;

        File filesDir = context.getFilesDir();
        // this dir should exist already! ...but make sure
        if (!filesDir.exists()) {
            if (!filesDir.mkdirs()) {
                AsyncFileLogger.error("[enginePrep][dataToEngine][dataFromEngine] failure to mkdirs() " + filesDir.getPath());
            }
        }

        outputPath = filesDir + "/output";

        inputPath = filesDir + "/input";

        // only create the input file if we're using it
        switch (Settings.engineInputMode) {
            case 0:
            case 1:
                // In these modes the input file is opened here, truncated and given the hello
                // line. A failure is only logged, which leaves stdInStreamWriter null, so
                // file-mode sendPayload calls return false until another open succeeds.
                AsyncFileLogger.info("[enginePrep][dataToEngine] remapStdInputToFile == "+Settings.engineInputMode+", outputWriter will be redirecting for Android, using stdin filename: " + inputPath + " " + Thread.currentThread() + " ~PID:" + Process.myPid());
                // inputFile must be set before prepareOutputFile, which dereferences it
                // straight away.
                inputFile = new File(inputPath);
                // try and create the java-side outputWriter
                if (prepareOutputFile(true)) {
                    AsyncFileLogger.warn("[enginePrep][dataToEngine] remapStdInputToFile == " + Settings.engineInputMode + ", outputWriter will be redirecting for Android, READY_TO_GO, using stdin filename: " + inputPath);
                }
                else {
                    AsyncFileLogger.error("[enginePrep][dataToEngine] remapStdInputToFile == " + Settings.engineInputMode + ", outputWriter will be redirecting for Android, FAILED_TO_CREATE_JAVA_SIDE, attempted stdin filename: " + inputPath);
                }
                break;
            // Mode 2 passes strings directly, so no file writer is opened and inputFile stays
            // null.
            case 2:
            default:
                break;
        }

        // set up the native redirect
        startNativeRedirect();
    }

    /**
     * Runs the native setup on a separate thread so the constructor returns without waiting.
     * Nothing in this class waits for it to finish, and the RefreshEvent it posts is the only sign
     * that the call has returned.
     */
    private void startNativeRedirect() {
        redirectSetupCount++;
        Log.i("StdInOutWorker", "doTheRedirectSetup doTheRedirectSetupCallCount " + redirectSetupCount);

        Registry.textOutput.log("\nnativeRedirectThread setup");
        Thread nativeRedirectThread = new Thread(new Runnable() {
            public void run() {
                try {
                    AsyncFileLogger.info("[enginePrep][dataToEngine][dataFromEngine][!ST:60] run() calling setupNativeStdInOutRedirect doTheRedirectSetupCallCount " + redirectSetupCount + " " + Thread.currentThread() + " ~PID:" + Process.myPid());
                    // Both stream modes and both paths go to the native side in one call; its
                    // return value is only logged.
                    AsyncFileLogger.info("[enginePrep][dataToEngine][dataFromEngine][!ST:64] run() after setupNativeStdInOutRedirect, returned: " + EngineState.nativeEngine.setupNativeStdInOutRedirect(Settings.engineInputMode, Settings.engineOutputMode, outputPath, inputPath));

                    if (Settings.runPrintfTest) {
                        if (Settings.waitBeforePrintfTest) {
                            // When both test settings are on, the printf test is delayed by 8 s.
                            ThreadSleeper.sleep(8000L);
                        }
                        AsyncFileLogger.info("[enginePrep][dataToEngine][dataFromEngine][!ST:65] run() before printfTest");
                        AsyncFileLogger.info("[enginePrep][dataToEngine][dataFromEngine][!ST:66] run() after printfTest, returned: " + EngineState.nativeEngine.printfTest());
                    }

                } catch (UnsatisfiedLinkError ule) {
                    AsyncFileLogger.error("[enginePrep][dataToEngine][dataFromEngine] UnsatisfiedLinkError, is this NDK Interpreter Engine linked with androidwrapper.c?", ule);
                }

                AsyncFileLogger.info("[enginePrep][dataToEngine][dataFromEngine][!ST:67] run() doTheRedirectSetup done. post EventNativeRedirectSetupReady");
                // Posted after a normal return and after an UnsatisfiedLinkError alike, so
                // listeners hear that setup ended even when the native method is not linked.
                org.greenrobot.eventbus.EventBus.getDefault().post(new RefreshEvent());
                AsyncFileLogger.info("[enginePrep][dataToEngine][dataFromEngine][!ST:67] run() doTheRedirectSetup done. after EventNativeRedirectSetupReady");
            }
        });
        nativeRedirectThread.setName("nativeRedirect");
        nativeRedirectThread.start();
    }


    /**
     * Static, so with BuildFlags.limitInitOnce only the first call in the whole process sends
     * init; every later call logs and returns false.
     */
    public static int initCount = 0;
    /**
     * Builds the init message from the current metrics of EchoState.interpreter with generation 0
     * and the listed support features; for example, metrics of 1116 by 504 with 9 by 18 cells give
     * "width":1116, "height":504, "charwidth":9, "charheight":18. It is sent with special-use
     * value 1, so sendPayload drops it in state 1 once a stop was issued. The string already ends
     * with a newline, and file-mode sendPayload appends another.
     */
    public boolean sendInitPayload() {
        boolean goodAppend = false;

        initCount++;

        // testing temp prevent multiple init commands from being sent:
        String jsonInitPayload;

        // With limitInitOnce off, every call builds and sends a fresh init using the metrics
        // current at that moment.
        if (BuildFlags.limitInitOnce) {
            if (initCount > 1) {
                // just stop it here.
                AsyncFileLogger.error("[engineStop][!ST:**] TEMPORARY_limit_remGlk_init_JSON_oneTime");
            } else {
                // normal init
                jsonInitPayload =
                        "{ \"type\": \"init\", \"gen\": 0, "
                                + "\"metrics\": { \"width\":"
                                + EchoState.interpreter.screenWidth
                                + ", \"height\":"
                                + EchoState.interpreter.screenHeight
                                + ", \"charwidth\":" + EchoState.interpreter.charWidth
                                + ", \"charheight\":" + EchoState.interpreter.charHeight
                                + " }, "
                                + "\"support\": [ \"timer\", \"hyperlinks\", \"graphics\", \"graphicswin\", \"sound\" ] }\n";
                AsyncFileLogger.info("[!ST:D0] Writing JSON payload... " + jsonInitPayload);
                goodAppend = sendPayload(jsonInitPayload, 1);
                AsyncFileLogger.info("[!ST:D1] ...AFTER Writing JSON payload. goodAppend? " + goodAppend);

            }
        } else {
            jsonInitPayload =
                    "{ \"type\": \"init\", \"gen\": 0, "
                            + "\"metrics\": { \"width\":"
                            + EchoState.interpreter.screenWidth
                            + ", \"height\":"
                            + EchoState.interpreter.screenHeight
                            + ", \"charwidth\":" + EchoState.interpreter.charWidth
                            + ", \"charheight\":" + EchoState.interpreter.charHeight
                            + " }, "
                            + "\"support\": [ \"timer\", \"hyperlinks\", \"graphics\", \"graphicswin\", \"sound\" ] }\n";
            AsyncFileLogger.info("[!ST:D0] Writing JSON payload... " + jsonInitPayload);
            goodAppend = sendPayload(jsonInitPayload, 1);
            AsyncFileLogger.info("[!ST:D1] ...AFTER Writing JSON payload. goodAppend? " + goodAppend);

        }
        // False when the once-only limit blocks the send, or when sendPayload refuses or fails.
        return goodAppend;
    }


    /**
     * Opens the stdin file with truncation and keeps it in stdInStreamWriter. Returns true only
     * when the file exists after opening. If the file is missing beforehand, this returns false
     * unless Settings.createMissingInputFile lets the open create it.
     */
    public boolean prepareOutputFile(boolean logHelloToRemGlk) {
        boolean writeCommandPrepReady = false;
        try {
            boolean fileWasMissing = false;
            if (!inputFile.exists()) {
                // should exist!
                AsyncFileLogger.error("[enginePrep][dataToEngine] IN_THREAD handshakeToVorpleFilename is missing? " + inputPath + " " + Thread.currentThread());
                if (Settings.createMissingInputFile) {
                    // go on and let FileOutputStream create the file
                    fileWasMissing = true;
                } else {
                    return writeCommandPrepReady;
                }
            }

            // FileOutputStream creates the file if it doesn't exist
            AsyncFileLogger.info("[enginePrep][dataToEngine] creating FileOutputStream " + inputPath);
            // Append is false, so anything left in the input file from an earlier session is
            // discarded before the engine reads it.
            FileOutputStream autoCreatingWriteStream = new FileOutputStream(inputFile, false);

            // This check after the open decides the result: if the file still does not exist, the
            // new stream is not stored and false is returned.
            if (!inputFile.exists()) {
                AsyncFileLogger.error("[enginePrep][dataToEngine] IN_THREAD handshakeToVorpleFilename is missing, DID I not just create it? " + inputPath);
            } else {
                AsyncFileLogger.warn("[enginePrep][dataToEngine] IN_THREAD handshakeToVorpleFilename --- FOUND!!!! ---, DID I just create it? " + inputPath + " fileWasMissing? " + fileWasMissing);
                // OutputStreamWriter built without a charset encodes with the platform default.
                stdInStreamWriter = new OutputStreamWriter(autoCreatingWriteStream);
                stdInWriter = null;

                // The hello line becomes the first line the engine reads on stdin.
                if (logHelloToRemGlk) {
                    AsyncFileLogger.info("[enginePrep][dataToEngine] outputWriter Writing 'hello_from_Java' payload...");
                    String helloOutputString = ("hello_from_Java. "
                            + "Java side says filename: " + inputPath + "\n");
                    stdInStreamWriter.write(helloOutputString);   // hello world, from Java-Side
                    stdInStreamWriter.flush();
                    AsyncFileLogger.info("[enginePrep][dataToEngine][outWriteFlush] outputStreamWriter FINISHED Writing 'hello_from_Java' payload...");
                }

                writeCommandPrepReady = true;
            }
        } catch (FileNotFoundException fnfe) {
            // Reached when the open itself fails, returning false with stdInStreamWriter
            // unchanged.
            AsyncFileLogger.warn("[enginePrep][dataToEngine] FileNotFoundException on trying to write to C code, file: " + inputPath);
        } catch (IOException ioexcept) {
            // An IOException here can only come from the hello write, which happens after
            // stdInStreamWriter was already replaced, so this false result comes with the new
            // writer in place.
            AsyncFileLogger.warn("[enginePrep][dataToEngine] IOException on trying to write to C code, file: " + inputPath);
        }
        return writeCommandPrepReady;
    }

    /**
     * Starts the stdout reader only when Settings.engineOutputMode is 0. In file modes it also starts the
     * stdin writer thread, unless the input file is missing and
     * Settings.startWriterWithoutInputFile is off.
     */
    public void startStdIoThreads() {
        // Both flags are set back to true first, so the threads can be started again after
        // stopThreads cleared them.
        AsyncFileLogger.info("[dataToEngine] createThreadsStdInStdOut, setting keepRunning to true, this means outputWriter");
        keepWriting = true;
        keepReadingStdOut = true;

        stdOutThread = new Thread(new Runnable() {
            public void run() {
                int errorCode;
                FileReader inputFileReader;
                BufferedReader bufferedReader;
                try {
                    // If outputPath does not exist at this moment, the open throws and the thread
                    // ends with error code 1.
                    inputFileReader = new FileReader(outputPath);
                    bufferedReader = new BufferedReader(inputFileReader);
                    String currentLine;

                    // A priming read: if the file is empty at open, the flag is cleared and the
                    // loop body never runs.
                    currentLine = bufferedReader.readLine();
                    if (currentLine == null) {
                        keepReadingStdOut = false;
                    }

                    while (keepReadingStdOut) {
                        stdOutLineCount++;

                        if (DebugFlags.logStdOutLines) {
                            AsyncFileLogger.debug("NATIVE STDOUT " + stdOutLineCount + "/" + stdOutForwardCount + "/" + stdOutLogCount + ": " + currentLine);
                        }

                        // bug workaround: skip stray native "referenceTable" lines
                        boolean logCurrentLine = true;
                        // Skipping applies only with Settings.skipReferenceTableLines set. A skipped line
                        // is neither appended nor enqueued.
                        if (Settings.skipReferenceTableLines) {
                            // Only these two case-sensitive prefixes are skipped; every other line
                            // goes on to be appended and forwarded.
                            if (currentLine.startsWith("referenceTable G")) {
                                bugWorkaroundSkipCount++;
                                logCurrentLine = false;
                                AsyncFileLogger.warn("NATIVE STDOUT nativeCodeStdOutBugWorkaroundA skip " + bugWorkaroundSkipCount + ": " + currentLine);
                            }
                            if (currentLine.startsWith("referenceTable head")) {
                                bugWorkaroundSkipCount++;
                                logCurrentLine = false;
                                AsyncFileLogger.warn("NATIVE STDOUT nativeCodeStdOutBugWorkaroundA skip " + bugWorkaroundSkipCount + ": " + currentLine);
                            }
                        }
                        if (logCurrentLine) {
                            if (Settings.appendStdOutLines) {
                                stdOutLogCount++;
                                Registry.textOutput.appendLine(currentLine + "\n");
                            }

                            // Checked again because stopThreads may clear the flag while a line is
                            // being handled; a line read before the stop is then still appended
                            // but not enqueued.
                            if (keepReadingStdOut) {
                                // Lines are enqueued only when Registry.textOutput.mode is 1; in
                                // other modes they are at most appended.
                                if (Registry.textOutput.mode == 1) {
                                    stdOutForwardCount++;
                                    Registry.textOutput.enqueue(currentLine);
                                }
                            }
                        } // end bug workaround if

                        // check for termination, otherwise get a line
                        if (keepReadingStdOut) {
                            // readLine returns null at end of stream, which ends the loop; nothing
                            // waits or retries for output written after that point.
                            currentLine = bufferedReader.readLine();
                            if (currentLine == null) {
                                keepReadingStdOut = false;
                            }
                        } else {
                            break;
                        }
                    }


                    AsyncFileLogger.warn("loop exiting for NATIVE STDOUT monitoring.");

                    bufferedReader.close();
                    errorCode = 0;
                } catch (FileNotFoundException errFNFE) {
                    AsyncFileLogger.error("FileNotFoundException Native Engine Interpreter stdoutput file not found", errFNFE);
                    errorCode = 1;
                } catch (IOException errIOE) {
                    AsyncFileLogger.error("IOException Native Engine Interpreter stdoutput file not found", errIOE);
                    errorCode = 2;
                }

                // errorCode is 0 for a normal end, 1 when outputPath could not be opened and 2 for
                // other read errors; only non-zero codes are recorded through ErrorLog.
                if (errorCode == 0) {
                    AsyncFileLogger.warn("Code completed for NATIVE STDOUT monitoring.");
                    Registry.textOutput.logStatus("-----------\nNATIVE STDOUT reader exited.");
                    Registry.textOutput.flushStatus("-----------\nNATIVE STDOUT reader exited.");
                } else {
                    AsyncFileLogger.error("Code completed for NATIVE STDOUT monitoring. ERROR-STDOUT-A ERRLOG_" + ErrorLog.log(10, "IO", 300, "failure - shutdown of Java stdout listening", String.valueOf(errorCode), "ERROR-STDOUT-A", null));
                    Registry.textOutput.logStatus("-----------\nNATIVE STDOUT reader exited. ERROR-STDOUT-A");
                    Registry.textOutput.flushStatus("-----------\nNATIVE STDOUT reader exited. ERROR-STDOUT-A");
                }

                // Posted on every exit of the reader, normal or not, so the end of stdout is
                // always reported as an engine exit.
                org.greenrobot.eventbus.EventBus.getDefault().post(new EngineExitEvent(-1, 900));
            } // end inner thread close
        });
        stdOutThread.setName("writeStdOutput");

        if (Settings.engineOutputMode == 0) {
            stdOutThread.start();
        }

        if (Settings.engineInputMode == 2) {
            AsyncFileLogger.info("[dataToEngine] outputWriter Thread SKIP, using direct string passing");
        } else {
            // An early return here skips only the writer thread; the stdout reader may already be
            // running.
            if (!inputFile.exists()) {
                AsyncFileLogger.error("[enginePrep][dataToEngine] BEFORE_THREAD handshakeToVorpleFilename is missing? " + inputPath + " " + Thread.currentThread() + " ~PID:" + Process.myPid());
                if (!Settings.startWriterWithoutInputFile) {
                    return;
                }
            }

            stdInThread = new Thread(new Runnable() {
                public void run() {
                    AsyncFileLogger.info("[enginePrep][dataToEngine] outputWriter Thread run() starting, using stdin filename: " + inputPath + " " + Thread.currentThread() + " ~PID:" + Process.myPid());
                    try {
                        stdInRunnable = this;
                        // An exception from runOutputWriter ends the thread after the warning and
                        // skips the completion log below.
                        runOutputWriter();
                    } catch (FileNotFoundException fnfe) {
                        AsyncFileLogger.warn("[enginePrep][dataToEngine] FileNotFoundException on trying to write to C code, file: " + inputPath);
                        return;
                    } catch (IOException ioexcept) {
                        AsyncFileLogger.warn("[enginePrep][dataToEngine] IOException on trying to write to C code, file: " + inputPath);
                        return;
                    }
                    Log.w("StdInOutWorker", "[enginePrep][dataToEngine] Code completed for NATIVE STDIN outputWriter run() " + Thread.currentThread());
                }
            });
            stdInThread.setName("writeStdInput");
            stdInThread.start();
        }
    }

    /**
     * Runs on the writer thread. With Settings.remGlkInitMode 0 it sends init after a 500 ms pause.
     * With Settings.writerStatusLogging it then only logs status until keepWriting is cleared. Payloads
     * themselves go through sendPayload, not this loop.
     */
    public void runOutputWriter() throws IOException {
        AsyncFileLogger.info("[enginePrep][dataToEngine] outputWriter Thread passed tests, using stdin filename: " + inputPath + " " + Thread.currentThread());

        // Posted before the init pause, so listeners hear of the writer as soon as the thread
        // starts.
        org.greenrobot.eventbus.EventBus.getDefault().post(new EngineStatusEvent(1));

        if (Settings.remGlkInitMode == 0) {
            // The 500 ms pause runs on the writer thread, so it delays only init and not the
            // caller of startStdIoThreads. The boolean result of sendInitPayload is ignored here.
            ThreadSleeper.sleep(500L);

            // finally within this blocking gap
            sendInitPayload();
        }

        // With status logging off, the method returns right after init and the writer thread ends.
        // Payloads still go through because sendPayload runs on its caller's thread.
        if (Settings.writerStatusLogging) {
            AsyncFileLogger.info("[dataToEngine][MP_A] outputWriter looping started!");
            int loopCount = 0;
            while (keepWriting) {
                // The flag is checked only between 2.5 s sleeps, so the loop can take up to about
                // 2.5 s to notice stopThreads.
                ThreadSleeper.sleep(2500L);
                AsyncFileLogger.debug("[enginePrep][dataToEngine] LOOPING_STATUS file: " + inputFile.exists() + " ! " + inputFile.canWrite()
                        + " outputStreamWriter: " + (stdInStreamWriter != null) + " " + Thread.currentThread() + " countLoop " + loopCount);
                loopCount++;
            }
            AsyncFileLogger.warn("[dataToEngine][MP_A] outputWriter looping exited!");
        }
    }

    /**
     * Synchronized so that concurrent callers cannot interleave a payload with another's newline.
     * Returns false on IOException, when the payload is dropped in state 1 after a stop, when
     * direct mode finds a state other than 1 or 2, or when file mode has no stdin writer.
     */
    public synchronized boolean sendPayload(String payloadString, int useIndicator) {
        boolean goodWrite = false;

        try {
            // Mode 2 never touches stdInStreamWriter and hands the string to the native queue, so
            // it does not depend on the input file.
            if (Settings.engineInputMode == 2) {
                // direct communication for JSON and commands to native layer
                if (DebugFlags.logDataSends) {
                    AsyncFileLogger.info("[dataToEngine][dataToEngineWrite][MP_A] outputWriter SENDING to C code queueToStandardInput: '" + payloadString + "' len " + payloadString.length() + " ~PID:" + Process.myPid() + " " + Thread.currentThread());
                }
                // State 2 sends. State 1 sends unless a stop was issued, in which case only
                // special-use value 2 gets through. Any other state, such as 10 from stopThreads,
                // logs without sending and returns false.
                switch (StateHolder.runState.state) {
                    case 2:
                        EngineState.nativeEngine.queueToStandardInput(payloadString);
                        break;
                    case 1:
                        AsyncFileLogger.warn("[dataToEngine] concern, as state is InterpreterEngineStatus.INTERPRETER_RUN_STATE_START_ISSUED" +
                                " " + " payload: '" + payloadString.replace("\n", "~~CR~~") + "' specialUseIndicator " + useIndicator);
                        if (EchoState.interpreter.engineShutdownStopIssued) {
                            // The time elapsed since engineStopTime is only logged; it has no
                            // effect on whether the payload goes through.
                            long sinceSetupEngineStopIssued = System.currentTimeMillis() - EchoState.interpreter.engineStopTime;
                            AsyncFileLogger.error("[engineUnload][engineStop][dataToEngine] shutdownEngineForImmediateLaunch engineShutdownStopIssuedFlag already set, elapsed " + sinceSetupEngineStopIssued + " when " + EchoState.interpreter.engineStopTime + " specialUseIndicator " + useIndicator);
                            if (useIndicator == 2) {
                                EngineState.nativeEngine.queueToStandardInput(payloadString);
                            } else {
                                return goodWrite;
                            }
                        } else {
                            EngineState.nativeEngine.queueToStandardInput(payloadString);
                        }
                        break;
                    default:
                        AsyncFileLogger.error("[dataToEngine] UNABLE to send, engine not ready, state: " + StateHolder.runState.state + " payload: '" + payloadString.replace("\n", "~~CR~~") + "'");
                        return goodWrite;
                }
            } else {
                // file writing and sending the file for STDIN
                if (DebugFlags.logDataSends) {
                    AsyncFileLogger.info("[dataToEngine][MP_A] SENDING to STDIN outputStreamWriter: '" + payloadString + "' len " + payloadString.length() + " ~PID:" + Process.myPid() + " " + Thread.currentThread());
                }
                // In modes 0 and 1 this is null when the constructor's open failed, so the payload
                // is dropped and false returned.
                if (stdInStreamWriter == null) {
                    AsyncFileLogger.error("[dataToEngine][MP_A] UNABLE to send, no STDIN outputStreamWriter for file: " + inputPath);
                    return goodWrite;
                }
                stdInStreamWriter.write(payloadString);
                stdInStreamWriter.write("\n");
                // The flush after each payload pushes it to the file at once, rather than leaving
                // it in the writer's buffer until later sends.
                stdInStreamWriter.flush();
                // finally log it
                if (DebugFlags.logDataSends) {
                    AsyncFileLogger.debug("[dataToEngine][MP_A][outWriteFlush] AFTER SEND to STDIN outputWriter: '" + payloadString.replace("\n", "~~CR~~") + "' len " + payloadString.length() + " ~PID:" + Process.myPid() + " " + Thread.currentThread());
                }
            }
            // tracking
            if (EchoState.visible) {
                RemGlkStash.createAndStash(1, String.valueOf(useIndicator), "", payloadString);
            }
            goodWrite = true;
        } catch (IOException ioException) {
            // stdInStreamWriter is not reset, so the next call tries the same writer again.
            AsyncFileLogger.error("[dataToEngine][MP_A] IOException on outputWriter", ioException);
            return goodWrite;
        }

        return goodWrite;
    }

    /**
     * Tell all threads to stop.
     */
    public synchronized void stopThreads(int engineStopIssueFrom) {
        // State 10 makes direct-mode sendPayload refuse every later payload. This method and
        // sendPayload share the instance monitor, so a send already in progress completes before
        // the state changes.
        StateHolder.runState.state = 10;
        StateHolder.runState.changedAt = System.currentTimeMillis();
        // Clearing the flags only asks the loops to stop; neither thread is interrupted or joined,
        // so the reader first finishes its current readLine and the writer its current sleep.
        keepReadingStdOut = false;
        keepWriting = false;

        AsyncFileLogger.error("[dataToEngine][MP_A] Told Threads to stop, outputWriter included.");
    }
}
