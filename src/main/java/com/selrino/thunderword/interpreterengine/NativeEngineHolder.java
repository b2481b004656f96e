/*
 * Bridges the app and a native interpreter engine reached through JNI. launchEngine resets the
 * shared interpreter state and then either calls launchDynamicEngine or startIntegratedEngine.
 * startIntegratedEngine runs the native main on a background thread and posts EngineExitEvent
 * codes around it. Engine output arrives in chunks through messageMe, which appends each one to
 * Registry.textOutput and marks a batch as ending at a chunk that closes with a blank line.
 * shutdownEngine uses a flag in the interpreter state to issue at most one stop while a stop is
 * pending, and native methods work only after loadNativeLibrary has loaded the library.
 */
package com.selrino.thunderword.interpreterengine;

import android.content.Context;

import com.helperlib.text.HexDumpUtil;
import com.helpers.threading.ThreadSleeper;
import com.google.firebase.crash.FirebaseCrash;
import com.selrino.AppGlobals;
import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.apperror.EventAppErrorCrash;
import com.selrino.thunderword.apperror.EventAppErrorFinalReport;
import com.selrino.thunderword.config.DebugFlags;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.config.Settings;
import com.selrino.thunderword.windowstate.EngineExitEvent;
import com.selrino.thunderword.windowstate.EngineStateHolder;

import com.selrino.thunderword.keys.RemGlkScreenEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class NativeEngineHolder {

    /**
     * Shared by all instances. The first loadNativeLibrary call sets it to true whether or not the
     * load succeeds, so later calls never try to load again.
     */
    public static AtomicBoolean nativeLibraryLoaded = new AtomicBoolean(false);

    /**
     * Set by startIntegratedEngine and read by its worker thread, which passes it to the native
     * main.
     */
    String[] storyArgs;
    /**
     * Takes the native main's return text. If that call throws, this field keeps its earlier value
     * and that value is the one shown.
     */
    String exitMessage = "exitMessage";

    /**
     * messageMe counters: all chunks, chunks without a trailing newline, and batches closed by a
     * blank line. Only messageCount affects behavior, through the cutoff of 20 for detailed
     * logging.
     */
    public int messageCount = 0;
    public int partialLineCount = 0;
    public int endSequenceCount = 0;

    /**
     * While true, the next messageMe call opens a batch and records batchStartTime. A chunk ending
     * in two newlines sets it true again.
     */
    public boolean batchStartPending = true;
    public long batchStartTime = 0;

    /**
     * Dereferences EchoState.interpreter at once, so the interpreter must exist before the call.
     * Pending flags are set true and generation counters set to -1, so the next story is handled
     * as new.
     */
    public void resetEngineState() {
        AsyncFileLogger.stripPackage("[enginePrep][engineReset][!ST:71] resetVariablesForNewStoryLaunch");
        InterpreterState interpreter = EchoState.interpreter;
        StateHolder.settingsLoaded = false;
        StateHolder.runState.autoStartConfirmed = false;
        StateHolder.runState.message = "";
        Registry.playerInput.lastGeneration = -1;
        Registry.playerInput.processCallCount = 0;

        interpreter.storyHash = null;
        interpreter.engineEvent = null;
        interpreter.purgeImagesPending = true;
        interpreter.newStoryPending = true;
        interpreter.windowsRevised = true;
        interpreter.waitingForInput = true;
        interpreter.inputGeneration = -1;
        interpreter.initialized = false;
        interpreter.timerInterval = null;
        interpreter.keyTimestamp = 0;
        interpreter.engineEvent = null;
        interpreter.payloadCount = 0;

        interpreter.launchTime = 0;
        interpreter.currentWindowName = "";
        interpreter.lastSoundTime = 0;
        interpreter.soundName = "";
        interpreter.engineName = null;

        EchoState.lastFlags = null;

        // Replaces the array rather than clearing it, giving 255 zeroed slots.
        InterpreterEngineService.windowGenerations = new long[255];

        if (EchoState.interpreter != null) {
            // Links the interpreter to the entry currently held in EchoState.currentEntry.
            EchoState.interpreter.storyInfo = EchoState.currentEntry;
        }
        EchoState.interpreter.storyTitle = "";
    }

    /**
     * Only logs the caller note and turns PathConfig.syncPaths off.
     */
    public void clearAutoStartConfirmation(String callerNote) {
        AsyncFileLogger.stripPackage("[CodeChangeQ] autoStartIsAlreadyConfirmedByUserExitFlag setting to false, callerNote: " + callerNote);
        PathConfig.syncPaths = false;
    }


    public void launchEngine(Context context) {
        AsyncFileLogger.stripPackage("[enginePrep][engineReset][!ST:70] invokeInterpreterEngineWithActiveLinkingTechnique");
        // The reset runs before either branch, so a relaunch never carries the last story's hash,
        // title or timer.
        resetEngineState();

        if (Settings.useEngineLoader) {
            // Its result is ignored. Here it starts nothing; NativeEngineLoaderHolder starts the
            // dynamic loader. Only the other branch launches the integrated engine.
            launchDynamicEngine(context);
        } else {
            startIntegratedEngine();
        }
    }


     public void startIntegratedEngine() {
         // Reads the story path from PathConfig.defaultStoryPath. If the file is missing, only an
         // error message and a 440 event are produced and no thread starts.
         final File storyFile = new File(PathConfig.defaultStoryPath);
         if (storyFile.exists()) {
             Registry.textOutput.mode = 1;

             // The native main receives a one-element array that holds only the story path.
             storyArgs = new String[1];
             storyArgs[0] = storyFile.getPath();

             AsyncFileLogger.stripPackage("invokeIntegratedInterpreterEngine run() setup, story: " + storyArgs[0]);
             Registry.textOutput.append("Running interpreter...\n");

             EventBus.getDefault().post(new EngineExitEvent(-1, 410));

             Thread thread = new Thread(new Runnable() {
                 @Override
                 public void run() {
                     AsyncFileLogger.stripPackage("invokeIntegratedInterpreterEngine run() " + Thread.currentThread() + " story: " + storyArgs[0]);

                     // Run state 2 is the value initRemGlkScreen checks before it sends its init
                     // payload. It is set here before this thread blocks in the native main.
                     StateHolder.runState.state = 2;
                     // Posted from its own thread because the current thread is about to block
                     // inside the native main until the story ends.
                     new Thread(new Runnable() {
                         @Override
                         public void run() {
                             EventBus.getDefault().post(new RemGlkScreenEvent());
                         }
                     }, "remGlkInit").start();
                     try {
                         // Blocks until the engine returns. An exception is logged, and control
                         // still reaches the exit steps below.
                         exitMessage = interfaceWithEngineMain(storyArgs);
                         AsyncFileLogger.debug("mainExitMessage: " + exitMessage);
                     } catch (Exception exception) {
                         AsyncFileLogger.error("Exception in invokeIntegratedInterpreterEngine", exception);
                     }

                     // State 3 is one of the values shutdownEngine treats as not running, so a
                     // stop requested after this point returns 980.
                     StateHolder.runState.state = 3;
                     Registry.textOutput.showMessage(exitMessage);

                     EventBus.getDefault().post(new EngineExitEvent(-1, 400));
                 }
             });
             thread.setName("IntegratedInterpreterEngine");
             thread.start();
         } else {
             AsyncFileLogger.warn("Missing story file " + storyFile.getPath());
             Registry.textOutput.showMessage("\nERROR Missing story: " + storyFile.getPath());
             EventBus.getDefault().post(new EngineExitEvent(-1, 440));
         }
     }



    public void initRemGlkScreen() {
        // Nothing below runs unless remGlkInitMode is 1, but EngineStateHolder is always posted.
        if (Settings.remGlkInitMode == 1) {

            Registry.textOutput.append("Init RemGlk screen...\n");

            EventBus.getDefault().post(new EngineExitEvent(-1, 430));

            try {
                // Fixed 150 ms pause. If the engine thread has not reached state 2 by then, the
                // init payload is skipped and only a warning is logged.
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (StateHolder.runState.state == 2) {
                AsyncFileLogger.stripPackage("[auto] engineInterpreterRemGlkInitWhen0 == 1 RemGlk screen setup Init call");
                EngineState.engineInterface.sendInitPayload();
                Registry.textOutput.showMessage("... after Init RemGlk.\n");
            } else {
                AsyncFileLogger.warn("[auto] engineInterpreterRemGlkInitWhen0 == 1 RemGlk screen setup Init call UNABLE, as BridgeSpot.interpreterEngineRunState is not NORMAL: " + StateHolder.runState.state);
            }

            EventBus.getDefault().post(new EngineExitEvent(-1, 420));
        }

        EventBus.getDefault().post(new EngineStateHolder());

    }

    /**
     * Always returns false and does nothing else.
     */
    public boolean launchDynamicEngine(Context context) {
        return false;
    }



    /**
     * Synchronized so two callers cannot both pass the engineShutdownStopIssued check and issue a second
     * stop.
     */
    public synchronized int shutdownEngine() {
        InterpreterState interpreterState = EchoState.interpreter;
        int stopResult;

        // States 0, 3 and 10 count as not running: nothing is sent to the engine and the method
        // returns 980.
        switch (StateHolder.runState.state) {
            case 0:
            case 3:
            case 10:
                AsyncFileLogger.error("[engineUnload][engineStop] shutdownEngineForImmediateLaunch found INTERPRETER NOT RUNNING, not going to issue. interpreterEngineRunState " + StateHolder.runState.state + " " + Thread.currentThread());
                stopResult = 980;
                break;
            default:
                    // engineShutdownStopIssued is the stop-already-issued flag. A repeat call
                    // returns 981.
                    if (interpreterState.engineShutdownStopIssued) {
                        AsyncFileLogger.error("[engineUnload][engineStop][dataToEngine] shutdownEngineForImmediateLaunch engineShutdownStopIssuedFlag already set, engineShutdownStopIssuedElapsed " + (System.currentTimeMillis() - interpreterState.engineStopTime) + " engineShutdownStopIssuedWhen " + interpreterState.engineStopTime + " interpreterEngineRunLastStartWhen " + StateHolder.runState.startTime);
                        stopResult = 981;
                    } else {
                        // The flag and stop time are set before the native call, so the flag is
                        // already raised while that call is in progress.
                        interpreterState.engineShutdownStopIssued = true;
                        interpreterState.engineStopTime = System.currentTimeMillis();
                        // Measured from the last run start. For example, a start at 1000 ms and a
                        // stop at 4500 ms log 3500.
                        long engineSinceStartElapsed = interpreterState.engineStopTime - StateHolder.runState.startTime;
                        if (AppGlobals.crashReportingEnabled) {
                            FirebaseCrash.log("[engineUnload][engineStop][dataToEngine] shutdownEngineForImmediateLaunch engineShutdownStopIssuedFlag now set, engineShutdownStopIssuedWhen " + interpreterState.engineStopTime + " interpreterEngineRunLastStartWhen " + StateHolder.runState.startTime + " engineSinceStartElapsed " + engineSinceStartElapsed);
                        }
                        AsyncFileLogger.warn("[engineUnload][engineStop][dataToEngine] shutdownEngineForImmediateLaunch engineShutdownStopIssuedFlag now set, engineShutdownStopIssuedWhen " + interpreterState.engineStopTime + " interpreterEngineRunLastStartWhen " + StateHolder.runState.startTime + " engineSinceStartElapsed " + engineSinceStartElapsed + " interpreterEngineRunState " + StateHolder.runState.state);

                        interpreterState.initialized = true;
                        interpreterState.engineEvent = null;

                        // Only a native result of 4 leads to the JSON stop message being written
                        // to the engine. In every case the native result is the value returned to
                        // the caller.
                        stopResult = shutdownNativeEngine();
                        if (stopResult == 4) {
                            AsyncFileLogger.stripPackage("[engineUnload][engineStop][dataToEngine] shutdownEngineForImmediateLaunch sending JSON stop trigger " + Thread.currentThread());
                            if (EngineState.engineInterface != null) {
                                // One-line JSON stop message ending in a newline, passed to
                                // sendPayload with the argument 2.
                                String sendString = "{ \"type\":\"stop\" }\n";
                                boolean sendResult = EngineState.engineInterface.sendPayload(sendString, 2);
                                if (sendResult) {
                                    AsyncFileLogger.stripPackage("[engineUnload][engineStop][dataToEngine] shutdownEngineForImmediateLaunch after send of JSON stop trigger");
                                } else {
                                    AsyncFileLogger.error("[engineUnload][engineStop][dataToEngine] shutdownEngineForImmediateLaunch after send of JSON stop trigger, sendresult false");
                                }
                            } else {
                                AsyncFileLogger.error("[engineUnload][engineStop][dataToEngine] shutdownEngineForImmediateLaunch after send of JSON stop trigger, BridgeSpot.stdPutter null");
                            }
                        } else {
                            AsyncFileLogger.error("[engineUnload][engineStop][dataToEngine] shutdownEngineForImmediateLaunch SKIP send of JSON stop trigger, shutdownNativeEngine did not return 4. got: " + stopResult + " engineShutdownStopIssuedFlag set false");
                            // On any other result the flag and time are cleared, so a later call
                            // can issue the stop again.
                            interpreterState.engineShutdownStopIssued = false;
                            interpreterState.engineStopTime = 0;
                        }
                    }
        }
        return stopResult;
    }



    public boolean loadNativeLibrary() {
        boolean loaded = true;

        // Only the call that flips the flag from false to true tries the load. Any later call
        // returns false, including after a successful load.
        if (nativeLibraryLoaded.compareAndSet(false, true)) {
            try {
                long totalMemory = Runtime.getRuntime().totalMemory();
                int myPid = android.os.Process.myPid();
                AsyncFileLogger.stripPackage("[enginePrep] Memory before loading 'git' library " + totalMemory + " ~PID:" + myPid);
                System.loadLibrary("git");
            } catch (Exception | UnsatisfiedLinkError exception) {
                AsyncFileLogger.error("Exception System.loadLibrary", exception);
                loaded = false;
            }
        } else {
            AsyncFileLogger.warn("[enginePrep] engine already loaded? nativeLibraryLoadedA " + nativeLibraryLoaded.get());
            loaded = false;
        }
        return loaded;
    }



    /**
     * JNI entry points resolved from the loaded native library. Calling one before the library
     * loads throws UnsatisfiedLinkError.
     */
    public native String interfaceWithEngineMain(String[] storyParameters);
    public native String setupNativeStdInOutRedirect(int fileForEngineIn, int fileForUserio, String stdInFile, String stdOutFile);
    public native int setWorkingDirectory(String workingDirectory);
    public native String printfTest();
    public native int queueToStandardInput(String inputLine);
    public native int shutdownNativeEngine();

    /**
     * Runs the native shutdown with logging and an ErrorLog entry that carries the current run
     * state. It holds the same instance lock as shutdownEngine, so the two never overlap on one
     * holder.
     */
    public synchronized int shutdownNativeEngineLogged() {
        AsyncFileLogger.stripPackage("calling NDK shutdownNativeEngine");
        int shutDownRc = shutdownNativeEngine();
        ErrorLog.log(40, "NE", 100, "shutdownNativeEngine", String.valueOf(StateHolder.runState.state), null, null);
        AsyncFileLogger.stripPackage("after shutdownNativeEngine, got: " + shutDownRc);
        return shutDownRc;
    }



    // Receives output text sent from the native engine code
    public String messageMe(final String inputLine) {
        // Counters and batch timing live in instance fields, so they keep counting across every
        // chunk this holder receives.
        messageCount++;
        if (batchStartPending) {
            batchStartPending = false;
            batchStartTime = System.currentTimeMillis();
        }

        String printableMessage;
        // Strips just one trailing newline, so a chunk of Hi plus two newlines becomes Hi plus one
        // newline.
        if (inputLine.endsWith("\n")) {
            printableMessage = inputLine.substring(0, inputLine.length() - 1);
        } else {
            printableMessage = inputLine;
        }
        // Counts newlines by the drop in length. A 9-character chunk that holds 2 newlines is 7
        // characters after removal, which gives 2.
        int countNewlines = inputLine.length() - inputLine.replace("\n", "").length();
        if (DebugFlags.verboseStringPass) {
            AsyncFileLogger.debug("[dataFromEngine][stringPass] NDK C code sent me ["+ messageCount + ":" + partialLineCount + "/" + endSequenceCount + "]: '" + printableMessage.replace("\n", "~~CR~~") + "' len " + inputLine.length() + " countNewlines " + countNewlines);
        }

        // A chunk that begins with the app_error JSON prefix starts a thread that posts a crash
        // event, waits 3 seconds and then posts the final report. The chunk is still appended to
        // the output below.
        if (printableMessage.startsWith("{ \"type\":\"app_error\"")) {
            AsyncFileLogger.error("[appCrash][NDK] C code sent in: " + printableMessage.replace("\n", "~~CR~~") + " " + Thread.currentThread());

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AsyncFileLogger.error("[appCrash][NDK][appCrashReporting]");
                    EventBus.getDefault().post(new EventAppErrorCrash());
                    ThreadSleeper.sleep(3000);
                    AsyncFileLogger.error("[appCrash][NDK][appCrashReporting] after sleep");
                    EventBus.getDefault().post(new EventAppErrorFinalReport());
                    AsyncFileLogger.error("[appCrash][NDK][appCrashReporting] thread / method ending.");
                }
            });
            thread.setName("appCrashReporting");
            thread.start();
        }

        // Detailed logging with a hex dump covers only the first 20 chunks, so an early engine
        // exchange can be inspected without flooding the log.
        if (messageCount <= 20) {
            AsyncFileLogger.debug("[dataFromEngine] NDK C code sent me ["+ messageCount + "]: '" + printableMessage.replace("\n", "~~CR~~") + "' len " + inputLine.length() + " countNewlines " + countNewlines + " hex " + HexDumpUtil.toHex(inputLine, 64));
        }
        if ((countNewlines > 1) && DebugFlags.verboseNewlines) {
            AsyncFileLogger.debug("[dataFromEngine] countNewLines high, NDK C code sent me ["+ messageCount + ":" + partialLineCount + "/" + endSequenceCount + "]: '" + printableMessage + "' len " + inputLine.length() + " countNewlines " + countNewlines + " hex " + HexDumpUtil.toHex(inputLine, 64));
        }

        if (inputLine.endsWith("\n")) {


            if (messageCount <= 20) {
                AsyncFileLogger.debug("[dataFromEngine] endsWith newline, NDK C code sent me ["+ messageCount + ":" + partialLineCount + "/" + endSequenceCount + "]: '" + printableMessage + "' len " + inputLine.length() + " countNewlines " + countNewlines + " hex " + HexDumpUtil.toHex(inputLine, 64));
            }

            // The marker line is rewritten so that the engine name, story hash and generation
            // counters follow the marker in the output.
            if (printableMessage.contains("\"engineinfo_meta0\"")) {
                // Append app and engine metadata to the engineinfo_meta0 line

                String echoDebugId = "[Thunderword com.example.thunderword.experimental version 250 engine " + EchoState.interpreter.engineName + " story " + EchoState.interpreter.storyHash + " RemGlk generation " + EchoState.interpreter.generation + ":" + EchoState.remGlkGeneration + ":" + EchoState.interpreter.inputGeneration + "]";
                Registry.textOutput.appendLine(printableMessage.replace("engineinfo_meta0", ("engineinfo_meta0" + ": " + echoDebugId)));
            } else {
                Registry.textOutput.appendLine(printableMessage);
            }

            // Two trailing newlines close a batch: a blank line is appended, the time since the
            // batch's first chunk is measured, and the next call opens a new batch. For example, a
            // first chunk at 2000 ms and this chunk at 2300 ms give 300.
            if (inputLine.endsWith("\n\n")) {
                endSequenceCount++;
                Registry.textOutput.appendLine("");
                long elapsed = System.currentTimeMillis() - batchStartTime;
                if (DebugFlags.verboseEndSequence) {
                    AsyncFileLogger.debug("NDK c code, endSequence. On line " + messageCount + " last elapsed: " + elapsed);
                }
                batchStartPending = true;
            }
        } else {
            // A chunk without a trailing newline is counted as partial but is still appended as
            // its own line.
            partialLineCount++;
            Registry.textOutput.appendLine(printableMessage);
        }

        // Always returns the same acknowledgement string to the native caller.
        return "gotit";
    }

}
