/*
 * Checks launch preconditions, picks an engine library and a story file, then starts a background
 * thread that clears and refills the blorb folder, records the story hash and blocks inside the
 * native engine call. launchDynamicEngine returns true once that thread is started, so its result
 * means only that preparation passed; the run result arrives later as EngineReturnEvent or
 * EngineFailureEvent on the EventBus. The instance fields are written during preparation and read
 * by the thread after the method has returned. Native calls need their JNI library loaded
 * beforehand, and loadNativeLibrary is the loading step shown here.
 */
package com.selrino.thunderword.interpreterengine;

import android.content.Context;
import android.os.Debug;
import android.os.Process;
import android.widget.Toast;

import com.helpers.threading.ThreadSleeper;
import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.hashing.FileHasher;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.prefs.EngineTable;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.launch.LaunchRequest;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.SharedState;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.a.Dispatcher;
import com.selrino.thunderword.config.BuildFlags;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.config.Paths;
import com.selrino.thunderword.config.StorageDefaults;
import com.selrino.thunderword.enginestate.EngineFailureEvent;
import com.selrino.thunderword.enginestate.EngineReturnEvent;
import com.selrino.thunderword.enginestate.EngineRunState;
import com.selrino.thunderword.events.ExitEvent;
import com.selrino.thunderword.cloud.StoryFileRecord;
import com.selrino.thunderword.outsideapps.EngineStateSender;
import com.selrino.thunderword.storylaunch.StoryFileList;

import java.io.File;
import java.util.Arrays;

import com.selrino.thunderword.keys.RemGlkScreenEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepares a story launch and runs the native interpreter engine on its own thread. Launch state
 * is shared through StateHolder.runState and EchoState, not through fields of this instance.
 */
public class NativeEngineLoaderHolder extends NativeEngineHolder {

    /**
     * Tag passed to every ErrorLog.log call in this class.
     */
    private static final String TAG = "NE";

    /**
     * Four-element argv-style array built for each launch: engine library path, the -rd flag, the
     * blorb folder, then the story path; its length goes to the native call as the argument count.
     */
    protected String[] engineArgs;
    /**
     * Set by launchDynamicEngine; enginePath points at lib<engineName>.so inside the app's native
     * library folder.
     */
    protected String enginePath, engineName;
    /**
     * Story path chosen by the last launch, null until one has been prepared; the loader thread
     * reads it after launchDynamicEngine has returned.
     */
    protected String storyPath = null;
    /**
     * Built from storyPath before the thread starts; the thread checks its existence a second
     * time.
     */
    protected File storyFile = null;

    /**
     * Blocks for the whole engine run and returns a status; the switch after the call treats 0 as
     * a healthy exit, handles 1, 2 and 9 as failures, and only logs any other value.
     */
    private native int loadInterpreterEngineAndStart(String storyFileDataPath, String engineLibraryPath, int additionalArgCount, String[] arguments);
    /**
     * Returns a status: 1, 2 and 10 end the launch, 3, 4 and 5 only log a warning, and any other
     * value lets the launch go on without a log entry.
     */
    private native int extractStoryBlorbFilesToDirectory(String storyFileDataPath, String destinationFolder);

    /**
     * Held by the loader thread from the run-state check until the native call returns, so a
     * second loader thread waits here and then sees the state the first one left behind.
     */
    protected final Object runLock = new Object();



    /**
     * The method lock covers only preparation and is released on return, long before the engine
     * thread finishes. Returns false on any failed precondition, and true once the thread has
     * started or the auto-start code 700 path has posted ExitEvent.
     */
    @Override
    public synchronized boolean launchDynamicEngine(final Context ctx) {

        // Both guards return before resetEngineState, so a refused launch leaves the earlier run
        // state untouched.
        if(SharedState.storagePermissionConfirmed == false) {
            AsyncFileLogger.error("[enginePrep] applicationPermissionWriteStorageConfirmed says app not ready.");
            return false;
        }

        // In this class the flag is cleared only by a loader thread whose engine returns 0, so
        // until such a return every launch stops here.
        if(EchoState.interpreter.engineShutdownStopIssued) {
            AsyncFileLogger.error("[engineUnload][engineStop][dataToEngine][enginePrep] engineShutdownStopIssuedFlag set, unable to launch new, elapsed "
                    +(System.currentTimeMillis() - EchoState.interpreter.engineStopTime)
                    +" engineShutdownStopIssuedWhen "
                    + EchoState.interpreter.engineStopTime);
            return false;
        }


        AsyncFileLogger.info("[outsideApp][enginePrep][storyFile][!ST:80] calling resetVariablesForNewStoryLaunch");
        resetEngineState();


        // Stays -1 on the list path; only the auto-start path sets a real code, so the 700 case
        // and the code in StoryFileRecord depend on that path.
        int engineCode = -1;
        int pick = PathConfig.autoStartFilePick;
        AsyncFileLogger.info("[outsideApp][enginePrep][storyFile][!ST:81] autoStartRunStoryDataFilePick0 "+pick
                +" autoStartRunStoryDataEngineCode0 "+ PathConfig.autoStartEngineCode
                +" autoStartRunStoryDataFilePath0 "+PathConfig.defaultStoryPath);

        // Integer.MAX_VALUE in autoStartFilePick selects the auto-start settings instead of an
        // index into StoryFileList.entries.
        if(pick == Integer.MAX_VALUE){

            engineCode = PathConfig.autoStartEngineCode;
            engineName = EngineTable.engineNames.get(engineCode);

            // For an unknown code the error is logged and the engine stored under key 2 is used
            // instead, while engineCode keeps the unknown value.
            if(engineName == null){
                ErrorLog.log(10,TAG,3001, String.valueOf(PathConfig.autoStartEngineCode), storyPath, "INVALID_MISSING", null);
                AsyncFileLogger.error("[enginePrep] EasyAppControlsLaunchStory.autoStartRunStoryDataEngineCode0 value "
                        +PathConfig.autoStartEngineCode+" unmatched?");
                engineName = EngineTable.engineNames.get(2);
            }

            storyPath = PathConfig.defaultStoryPath;

            ErrorLog.log(40,TAG,3000, String.valueOf(PathConfig.autoStartEngineCode), storyPath, engineName, null);

        }else{

            // entries alternate: engine name, then its story file
            if(pick < StoryFileList.entries.length - 1) {
                // The bound pick < length - 1 keeps pick + 1 inside the array: with 6 entries,
                // pick 4 reads entries 4 and 5, while pick 5 goes to the error branch.
                engineName = StoryFileList.entries[pick];
                // List entries hold paths relative to /sdcard/.
                storyPath = "/sdcard/"+StoryFileList.entries[pick + 1];
            }else{
                AsyncFileLogger.error("[enginePrep] pick is out of range? "+pick
                        +" vs "+StoryFileList.entries.length+" Integer.MAX_VALUE? "+Integer.MAX_VALUE);
                return false;
            }
        }

        // For an engine name X this gives <nativeLibraryDir>/libX.so, the file name Android uses
        // for a library called X.
        enginePath = ctx.getApplicationInfo().nativeLibraryDir + File.separator + "lib" + engineName + ".so";

        // The story path comes last, after the -rd flag and the blorb folder it takes.
        engineArgs = new String[]{enginePath,
                "-rd",
                Paths.blorbDir,
                storyPath};

        // Stored in shared run state before the existence check, so a missing file still leaves
        // its path there.
        StateHolder.runState.storyFilePath = storyPath;
        storyFile = new File(storyPath);
        // Checked here so that the caller gets false and a Toast; the thread repeats the check
        // because the file can vanish before the thread runs.
        if(!storyFile.exists()) {
            Toast.makeText(ctx, "Story Data File not Found", Toast.LENGTH_LONG).show();
            long errCode = ErrorLog.log(10, TAG, 900, "storyFile not found", storyPath, null, null);
            AsyncFileLogger.error("[enginePrep][storyFile] Error, pre-Thread run() file not found: " + storyPath + " ERRLOG_" + errCode);
            return false;
        }


        AsyncFileLogger.info("[enginePrep][storyFile][!ST:85] invokeDynamicInterpreterEngineLoad data storyFile "
                +storyPath+" engineLibrary "+enginePath);

        // Code 700 from the auto-start settings sets run state 2, posts ExitEvent and reports
        // success without starting any engine thread.
        switch(engineCode){
            case 700:
                StateHolder.runState.state = 2;
                EventBus.getDefault().post(new ExitEvent());
                return true;
        }


        // Final copy so that the anonymous Runnable can capture it.
        final int engineCodeCopy = engineCode;
        Thread loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Local alias for the shared StateHolder.runState; every state change below goes
                // to that shared object.
                EngineRunState interpreterEngineRunState = StateHolder.runState;

                if(storyFile.exists()) {
                    File blorbDir = new File(Paths.blorbDir);
                    // A missing blorb folder ends the thread before any event is posted, so
                    // EventBus listeners get nothing for this launch.
                    if(!blorbDir.exists()){
                        long errCode = ErrorLog.log(10, TAG,910, "blorbExtractWorkDirectory not ready", Paths.blorbDir, null, null);
                        AsyncFileLogger.error("[enginePrep] Error, Thread run() blorbExtractWorkDirectory not ready: " + Paths.blorbDir + " ERRLOG_" + errCode);
                        return;
                    }

                    AsyncFileLogger.info("[enginePrep][!ST:90] engineDynamicLoaderThread running, passed initial tests");

                    // a fatal blorb extraction result leaves this block and still reaches the final log line
                    engineLoad:
                    try {

                        // Used only in the ErrorLog entry written just before the native call.
                        String filePathSaveFileName = Paths.dataRoot + StorageDefaults.currentSaveFileName;

                        Registry.textOutput.mode = 1;

                        AsyncFileLogger.info("[enginePrep][!ST:91] calling loadInterpreterEngineAndStart, " + Thread.currentThread() + " ~PID:" + Process.myPid());
                        AsyncFileLogger.info("[enginePrep] Memory before loading library " + Runtime.getRuntime().totalMemory() + " getNativeHeapAllocatedSize " + Debug.getNativeHeapAllocatedSize());

                        // The setWorkingDirectory result is kept only for the ErrorLog entry
                        // written after extraction.
                        File workingDirectory = new File(Paths.profileDir + "storyWorkingA");
                        workingDirectory.mkdirs();
                        int workingFolderResult = setWorkingDirectory(workingDirectory.getPath());

                        // A null hash skips the StoryFileRecord post, but it is still logged and
                        // stored as storyHash below.
                        String hash = FileHasher.hashFile(storyFile);
                        String md5 = FileHasher.md5(storyFile);
                        if (hash != null) {
                            AsyncFileLogger.info("[enginePrep][storyFile] got SHA-256 hash of story data file: " + hash + " MD5: " + md5 + " storyFile " + storyPath);
                            EventBus.getDefault().post(new StoryFileRecord(hash, md5, storyFile, engineCodeCopy));
                        }else{
                            AsyncFileLogger.warn("[enginePrep][storyFile] WARNING, failure to generate SHA-256 hash of story data file: " + storyPath);
                        }
                        ErrorLog.log(40, TAG, 1, storyPath, hash, null, null);

                        // Clearing the folder first keeps deletedCount from an earlier story out of this
                        // extraction. Only successful deletes are counted, so a non-empty
                        // subfolder is skipped silently.
                        int deletedCount = 0;
                        boolean deleted = false;
                        for (File currentFile : blorbDir.listFiles()){
                            deleted = currentFile.delete();
                            if(deleted){
                                deletedCount++;
                            }
                        }
                        AsyncFileLogger.info("[enginePrep][blorbDelete] just deleted "+deletedCount+" files in folder "+blorbDir.getPath());

                        // Runs after the clearing loop, so the folder holds only this story's
                        // extracted files plus anything that could not be deleted.
                        int blorbResult = extractStoryBlorbFilesToDirectory(storyPath, Paths.blorbDir);
                        ErrorLog.log(40, TAG,2, storyPath, String.valueOf(blorbResult), String.valueOf(workingFolderResult), String.valueOf(blorbDir.getUsableSpace()));

                        // Values not listed, including 0, skip both groups and continue the launch
                        // with no log entry.
                        switch(blorbResult){
                            case 1:
                            case 2:
                            case 10:
                                AsyncFileLogger.warn("[enginePrep][storyFile][!ST:B0] extractStoryBlorbFilesToDirectory returned fatal error code "+blorbResult);
                                break engineLoad;

                            case 3:
                            case 4:
                            case 5:
                                AsyncFileLogger.warn("[enginePrep][storyFile][!ST:B1] extractStoryBlorbFilesToDirectory returned "+blorbResult+" but still going ahead with Engine launch");
                                break;
                        }
                        Dispatcher.dispatch(100, null);
                        EchoState.interpreter.engineName = engineName;

                        // Declared outside the synchronized block so that the logging after it can
                        // read them; each path that reaches that logging has assigned all four.
                        int thisRunIndex;
                        long engineRunStartWhen;
                        int returnRun;
                        long diff;
                        synchronized (runLock) {
                            // State 1 or 2 aborts this thread without any event. Return code 1 and
                            // unmatched codes below leave the state at 2, so they keep later
                            // loader threads out until the state is changed again.
                            switch(interpreterEngineRunState.state){
                                case 1:
                                case 2:
                                    AsyncFileLogger.error("[engineUnload][engineStop][dataToEngine][enginePrep][!ST:C0] interpreterEngineRunState indicates already running, ABORTING LAUNCH SPOT_LA00. info: " +
                                            " start " + interpreterEngineRunState.startTime +
                                            " return " + interpreterEngineRunState.returnTime +
                                            " diff " + (interpreterEngineRunState.returnTime - interpreterEngineRunState.startTime) +
                                            " (current) thisRunIndex " + interpreterEngineRunState.runIndex);
                                    return;
                            }

                            // The atomic increment gives each run a distinct, increasing index
                            // even when several threads get here.
                            thisRunIndex = interpreterEngineRunState.runIndex.incrementAndGet();
                            interpreterEngineRunState.state = 1;
                            engineRunStartWhen = System.currentTimeMillis();
                            interpreterEngineRunState.startTime = engineRunStartWhen;
                            interpreterEngineRunState.storyHash = hash;
                            EchoState.interpreter.storyHash = hash;
                            EchoState.interpreter.storyFilePath = storyPath;
                            // Filled only when empty, so an existing launch request is kept and
                            // only a launch with no earlier request records its time, hash, engine
                            // code and selected index here.
                            if(EchoState.lastFlags == null) {
                                EchoState.lastFlags = new LaunchRequest();
                                EchoState.lastFlags.sentWhen = engineRunStartWhen;
                                EchoState.lastFlags.dataPick = hash;
                                EchoState.lastFlags.engineCode = engineCodeCopy;
                                EchoState.lastFlags.activityCode = EchoState.selectedIndex;
                            }

                            // Code 20 announces the start, and codes 1 and 2 below announce a
                            // healthy exit and a failure; all three are skipped when
                            // BuildFlags.eventsDisabled is set.
                            EngineEvent engineAnnounce = new EngineEvent(20);
                                if (!BuildFlags.eventsDisabled) {
                                    EventBus.getDefault().post(engineAnnounce);
                                }
                            // Sends state 1 at launch; state 2 goes out only for return codes 2
                            // and 9.
                            EngineStateSender.sendEngineState(ctx.getApplicationContext(), 1);

                            ErrorLog.log(40, TAG, 10, enginePath, filePathSaveFileName, String.valueOf(Debug.getNativeHeapSize()), Arrays.toString(engineArgs));
                            AsyncFileLogger.warn("[engineUnload][engineStop][enginePrep][!ST:C1] final point before run, calling loaderInterpreterEngineAndStart, " +
                                    "thisRunIndex " + thisRunIndex +
                                    " engine " + engineName +
                                    " engineRunStartWhen " + engineRunStartWhen);
                            // Blocks until the engine returns. returnTime and diff therefore
                            // measure the full run time in milliseconds.
                            // The engine runs from here on, so input and the RemGlk init are let through.
                            interpreterEngineRunState.state = 2;
                            // the engine's first message is the RemGlk init with the screen metrics, sent once it runs
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new RemGlkScreenEvent());
                                }
                            }, "remGlkInit").start();
                            // engineArgs.length, 4 here, is passed as the argument count, and
                            // runLock stays held for the whole call.
                            returnRun = loadInterpreterEngineAndStart(storyPath, enginePath, engineArgs.length, engineArgs);
                            interpreterEngineRunState.returnTime = System.currentTimeMillis();

                            // Example: start 10000 and return 70500 give a diff of 60500, a run of
                            // about a minute.
                            diff = interpreterEngineRunState.returnTime - interpreterEngineRunState.startTime;
                            switch (returnRun) {
                                case 0:
                                    ErrorLog.log(40, TAG, 20, enginePath, String.valueOf(engineRunStartWhen), String.valueOf(returnRun), String.valueOf(diff));
                                    interpreterEngineRunState.state = 3;
                                    // the story screens show their "exited normally" overlay
                                    engineAnnounce = new EngineEvent(1);
                                    if (!BuildFlags.eventsDisabled) {
                                        EventBus.getDefault().post(engineAnnounce);
                                    }

                                    // Clearing the flag here lets launchDynamicEngine accept the
                                    // next launch, because its top guard refuses while the flag is
                                    // set.
                                    if(EchoState.interpreter.engineShutdownStopIssued){
                                        AsyncFileLogger.warn("[engineUnload][engineStop][dataToEngine][enginePrep][!ST:D0] engineShutdownStopIssuedFlag is set, at healthy exit, elapsed "
                                                +(System.currentTimeMillis() - EchoState.interpreter.engineStopTime)
                                                +" when "+ EchoState.interpreter.engineStopTime
                                                +" clear flag."
                                        );
                                        EchoState.interpreter.engineShutdownStopIssued = false;
                                        EchoState.interpreter.engineStopTime = 0L;
                                    }
                                    break;

                                // State stays 2 in this case; the error report is queued before
                                // shutdownEngine runs.
                                case 1:
                                    ErrorLog.log(10, TAG, 21, enginePath, String.valueOf(engineRunStartWhen), String.valueOf(returnRun), String.valueOf(diff));

                                    reportEngineError(1,"Engine_Already_Running_Failure",engineName);
                                    AsyncFileLogger.error("[engineUnload][engineStop][enginePrep][!ST:D1] FAILURE returnRun result from loaderInterpreterEngineAndStart returned "+returnRun+" ALREADY_RUNNING");
                                    AsyncFileLogger.error("[engineUnload][engineStop][enginePrep][!ST:D2] FAILURE returnRun result from loaderInterpreterEngineAndStart ALREADY_RUNNING, C_CODE_ALREADY_RUNNING_ENGINE_ISSUE_STOP");
                                    shutdownEngine();
                                    AsyncFileLogger.error("[engineUnload][engineStop][enginePrep][!ST:D3] FAILURE returnRun result from loaderInterpreterEngineAndStart ALREADY_RUNNING, AFTER shutdownEngineForImmediateLaunch C_CODE_ALREADY_RUNNING_ENGINE_ISSUE_STOP");
                                    break;

                                case 2:
                                    ErrorLog.log(10, TAG, 22, enginePath, String.valueOf(engineRunStartWhen), String.valueOf(returnRun), String.valueOf(diff));

                                    reportEngineError(2, "Engine_Concurrency_Failure", engineName);
                                    AsyncFileLogger.error("[engineUnload][engineStop][enginePrep][!ST:D4] FAILURE returnRun result from loaderInterpreterEngineAndStart "+returnRun + " LOCK_FAILURE");
                                    // State 10 and event code 2 are shared by return codes 2 and
                                    // 9.
                                    interpreterEngineRunState.state = 10;
                                    engineAnnounce = new EngineEvent(2);
                                        if (!BuildFlags.eventsDisabled) {
                                            EventBus.getDefault().post(engineAnnounce);
                                        }
                                    EngineStateSender.sendEngineState(ctx.getApplicationContext(), 2);
                                    break;


                                case 9:
                                    ErrorLog.log(10, TAG, 23, enginePath, String.valueOf(engineRunStartWhen), String.valueOf(returnRun), String.valueOf(diff));

                                    reportEngineError(9, "Engine_Linking_Failure", engineName);
                                    AsyncFileLogger.error("[engineUnload][engineStop][enginePrep][!ST:D4] FAILURE returnRun result from loaderInterpreterEngineAndStart " + returnRun + " DLOPEN failed");
                                    interpreterEngineRunState.state = 10;
                                    engineAnnounce = new EngineEvent(2);
                                        if (!BuildFlags.eventsDisabled) {
                                            EventBus.getDefault().post(engineAnnounce);
                                        }
                                    EngineStateSender.sendEngineState(ctx.getApplicationContext(), 2);
                                    break;


                                // Unmatched codes are logged at level 40 like the healthy case,
                                // but they still post EngineFailureEvent below and leave the state
                                // at 2.
                                default:
                                    ErrorLog.log(40, TAG, 24, enginePath, String.valueOf(engineRunStartWhen), String.valueOf(returnRun), String.valueOf(diff));

                                    AsyncFileLogger.error("[engineUnload][engineStop][enginePrep][!ST:D5] UNMATCHED returnRun result from loaderInterpreterEngineAndStart " + returnRun);
                            }

                            // Exactly one result event is posted for each native call that
                            // returns, and it is posted while runLock is still held.
                            if(returnRun == 0) {
                                    EventBus.getDefault().post(new EngineReturnEvent(returnRun));
                            }else{
                                    EventBus.getDefault().post(new EngineFailureEvent(returnRun));
                            }
                        }

                        // Reached only after the native call returns; a fatal blorb result jumps
                        // past it to the final log line.
                        ErrorLog.log(40, TAG, 30, enginePath, String.valueOf(thisRunIndex), String.valueOf(Debug.getNativeHeapSize()), String.valueOf(returnRun));
                        AsyncFileLogger.info("[engineUnload][engineStop] Memory after loading library " + Runtime.getRuntime().totalMemory() + " getNativeHeapAllocatedSize " + Debug.getNativeHeapAllocatedSize() + " getNativeHeapSize " + Debug.getNativeHeapSize());


                        AsyncFileLogger.info("[engineUnload][engineStop][!ST:E0] after loadInterpreterEngineAndStart, exiting thread (sleep first), returned " + returnRun + " interpreterEngineRunState " + interpreterEngineRunState.state +
                                " start " + interpreterEngineRunState.startTime +
                                " return " + interpreterEngineRunState.returnTime +
                                " diff " + diff +
                                " thisRunIndex " + thisRunIndex +
                                " engineRunStartWhen " + engineRunStartWhen);

                    } catch (Exception e) {
                        // Any Exception from the try block is logged, and the thread sleeps 1.5
                        // seconds before falling through to the final log line.
                        AsyncFileLogger.error("[appCrash][engineUnload][engineStop][enginePrep][!ST:*] Exception in engine loading. going to sleep. " + Thread.currentThread(), e, new Object[0]);
                        ThreadSleeper.sleep(1500L);
                        AsyncFileLogger.error("[appCrash][engineUnload][engineStop][enginePrep][!ST:*] Exception in engine loading. after sleep. " + Thread.currentThread());
                    }

                    AsyncFileLogger.info("[engineUnload][engineStop][!ST:E1] after loadInterpreterEngineAndStart, exiting thread (final line)");
                } else {
                    // Reached only when the file disappeared between the check in
                    // launchDynamicEngine and the thread start; code 901 tells this apart from 900
                    // on the calling thread.
                    long errCode = ErrorLog.log(10, TAG, 901, "storyFile not found", storyPath, null, null);
                    AsyncFileLogger.error("[enginePrep] Error, Thread run() file not found: " + storyPath + " ERRLOG_" + errCode);
                }

            }
        });
        // The thread object is not kept; a run is tracked only through runState, runIndex and the
        // posted events.
        loaderThread.setName("engineDynamicLoader");
        loaderThread.start();
        // True means the loader thread was started, not that the engine ran.
        return true;

    }



    /**
     * Queues a JSON engine error report. Severity is always 1. The report is dropped when
     * Registry.outputHandler is null.
     */
    public static void reportEngineError(int code, String errorMessage, String engine){

        // Carries a single code and detail pair under the suffix 0, and takes engineprovider from
        // the current EchoState entry.
        JSONObject report = new JSONObject();

        try {
            report.put("type", "EngineError");
            report.put("engine", engine);
            report.put("severity", 1);
            report.put("errorcode0", code);
            report.put("detail0", errorMessage);
            report.put("engineprovider", EchoState.currentEntry.packageName);

            if(Registry.outputHandler != null){
                Registry.outputHandler.add(report);
            }

        } catch (JSONException e) {

            // Only JSONException from put is caught; the report is then not queued, and the
            // exception itself is not logged.
            AsyncFileLogger.error("Error creating inband message");

        }
    }


    /**
     * Adds nothing to NativeEngineHolder; the message passes straight through to it.
     */
    @Override
    public String messageMe(String message) {

            return super.messageMe(message);
    }


    @Override
    public boolean loadNativeLibrary() {

        // Only the first caller attempts loading. Every later call returns false, even after a
        // successful load, and a failed attempt is not retried because the flag stays true.
        if (nativeLibraryLoaded.compareAndSet(false, true)) {

            try {

                String libName;

                // gnustl_shared is loaded first; if that load throws, interpreter-loader is never
                // attempted.
                libName = "gnustl_shared";
                AsyncFileLogger.info("Memory before loading '" + libName + "' library " + Runtime.getRuntime().totalMemory() + " ~PID:" + Process.myPid());
                System.loadLibrary(libName);

                libName = "interpreter-loader";
                AsyncFileLogger.info("Memory before loading '" + libName + "' library " + Runtime.getRuntime().totalMemory() + " ~PID:" + Process.myPid());
                System.loadLibrary(libName);

                AsyncFileLogger.info("Memory after loading library " + Runtime.getRuntime().totalMemory());
                return true;

            } catch (Exception | UnsatisfiedLinkError e) {
                // UnsatisfiedLinkError is an Error, not an Exception, so it needs its own entry in
                // the catch to be logged here rather than propagate.
                AsyncFileLogger.error("Exception System.loadLibrary", e, new Object[0]);
            }

        }
        return false;
    }


}
