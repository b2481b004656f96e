/*
 * Launches story files from outside the app by recording the chosen file in the static PathConfig
 * fields and then acting on the engine run state read from StateHolder.runState. launchStoryFile
 * checks the file and may post a SettingChangedEvent to stop a running engine; otherwise it calls
 * prepareLaunch. Only run states 0, 3 and 10 make prepareLaunch go on to requestLaunch and
 * startLaunchActivity, which either prepares the engine headless through prepareEngine or starts
 * an activity chosen by createStoryIntent. shutdownEngineThenLaunch and launchAfterShutdown split
 * a restart into a stop call and a later launch call. resolveStoryFile and describeStoryFile turn
 * a hash key or a path into a StoryFileInfo holding the file, format name, engine code and, for a
 * path, a checksum.
 */
package com.selrino.thunderword.storylaunch;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.assets.AssetUtils;
import com.selrino.apphelpersa.hashing.FileHasher;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.prefs.FormatIdentity;
import com.selrino.prefs.StoryFiles;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.launch.LaunchRequest;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.a.AppCommands;
import com.selrino.thunderword.config.BuildFlags;
import com.selrino.thunderword.config.DisplayMode;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.enginestate.InvokeEngineEvent;
import com.selrino.thunderword.enginestate.EngineRunState;
import com.selrino.thunderword.enginestate.SettingChangedEvent;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.interpreterengine.NativeEngineLoaderHolder;
import com.selrino.thunderword.userinterface.StoryBidirectionalScrollingActivity;
import com.selrino.thunderword.userinterface.StoryFlexibleActivity;
import com.selrino.thunderword.userinterface.StoryScrollingActivity;
import com.selrino.thunderword.userinterface.StoryTwoWindowsActivity;
import com.yrek.incant.ParentActivityHolder;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Locale;

public class StoryLauncher {
    /**
     * Counts prepareLaunch calls that found run state 1. This class only increments it, so the
     * count builds up across calls: at 3 or more prepareLaunch also shuts the native engine down,
     * and at 6 or more it sends app command 10 as well.
     */
    public static int startIssueCount = 0;

    /**
     * Returns true whenever the file exists, even when it only logs an unexpected state or only
     * posts a stop request, and false only when the file is missing. With preloadStories set and
     * run state 2, the method posts SettingChangedEvent and returns before prepareLaunch, so it
     * starts nothing itself in that case.
     */
    public static boolean launchStoryFile(Context context, File storyDataFile) {
        AsyncFileLogger.debug("[outsideApp][engineStop][storyFile][traceStartActivityA] engineLaunchA method storyFile " + storyDataFile.getPath());
        String storyDataPath = storyDataFile.getPath();
        if (storyDataFile.exists()) {
            AsyncFileLogger.debug("[outsideApp][engineStop][storyFile][traceStartActivityA] request to launch, storyFile " + storyDataPath + " ERRLOG_" + ErrorLog.log(50, "EL", 3, "launch via path", storyDataPath, String.valueOf(StateHolder.runState.state), String.valueOf(StateHolder.runState.startTime)));
            // Letters record which branch was taken, for the error log.
            String codePath = "";
            // These are set before any branch, so even the early return for run state 2 leaves the
            // file and its path recorded in PathConfig.
            PathConfig.autoStartFilePick = Integer.MAX_VALUE;
            PathConfig.defaultStoryFile = storyDataFile;
            PathConfig.defaultStoryPath = storyDataFile.getPath();
            if (PathConfig.preloadStories) {
                codePath = codePath + "A";
                EngineRunState runState = StateHolder.runState;
                // Only state 2 returns early. Any state other than 0, 3, 10 or 2 is logged as
                // engine_not_ready, but the method still falls through to prepareLaunch, which
                // then reports the same state on its own terms; for state 1 the logged codePath
                // ends up "ADE".
                switch (runState.state) {
                    case 0:
                    case 3:
                    case 10:
                        codePath = codePath + "B";
                        break;
                    case 2:
                        AsyncFileLogger.stripPackage("[outsideApp][engineStop][storyFile] request to launch, PLAYER_INTERRUPTION_FORCE, eventBus EventEngineStoryStopLoadChange");
                        // syncPaths is raised before the post, so it is already set by the time
                        // the event is dispatched.
                        PathConfig.syncPaths = true;
                        EventBus.getDefault().post(new SettingChangedEvent(2, 1, 0, storyDataFile));
                        AsyncFileLogger.debug("[outsideApp][engineStop][storyFile] APPLOG entry ERRLOG_" + ErrorLog.log(50, "EL", 4, "stop_engine", storyDataPath, codePath + "C", String.valueOf(StateHolder.runState.startTime)));
                        return true;
                    default:
                        AsyncFileLogger.error("[auto][engineStop][outsideApp][storyFile] engine_not_ready, unexpected interpreterEngineRunState " + runState.state + " ERRLOG_" + ErrorLog.log(10, "EL", 5, "engine_not_ready", storyDataPath, String.valueOf(runState.state), String.valueOf(runState.startTime)));
                        codePath = codePath + "D";
                        break;
                }
            }
            // codePath ends in "E" here. For example, preload on with state 0 logs "ABE", and
            // preload off logs "E".
            AsyncFileLogger.debug("[outsideApp][engineStop][storyFile][traceStartActivityA] APPLOG entry ERRLOG_" + ErrorLog.log(50, "EL", 6, "stop_engine", storyDataPath, codePath + "E", String.valueOf(StateHolder.runState.startTime)));
            prepareLaunch(context, storyDataPath);
            return true;
        }
        // Reached only when the file does not exist; nothing in PathConfig has been changed on
        // this path.
        AsyncFileLogger.error("[outsideApp][engineStop][storyFile] storyFile is missing, ERRLOG_" + ErrorLog.log(10, "EL", 9, "file_is_missing", storyDataPath, null, null));
        // The not-found toast is shown only when showNotFoundToast is set.
        if (PathConfig.showNotFoundToast) {
            Toast.makeText(context, context.getText(R.string.story_outsideapp_notfound), Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Reads the run state once and acts on it. States 0, 3 and 10 go on to requestLaunch. State 1
     * means a start was already issued: it counts the attempt, reports engine error 200 and shows
     * a centred long toast with code EL-202. State 2 and any other value are only logged. For
     * example, the third call in state 1 raises startIssueCount to 3 and shuts the engine down,
     * and the sixth call shuts it down again and sends command 10.
     */
    public static void prepareLaunch(Context context, String storyDataPath) {
        AsyncFileLogger.debug("[outsideApp][engineStop][storyFile][traceStartActivityA] setupLaunch method storyFile " + storyDataPath);
        String codePath = "";
        EngineRunState runState = StateHolder.runState;
        switch (runState.state) {
            case 0:
            case 3:
            case 10:
                codePath = codePath + "C";
                AsyncFileLogger.stripPackage("[traceStartActivityA] ::JUMP_A::");
                requestLaunch(context, storyDataPath);
                break;
            case 1:
                codePath = codePath + "A";
                // The counter is raised before the message and the threshold checks, so the first
                // hit logs 1 and the checks see the new value.
                startIssueCount++;
                AsyncFileLogger.error("[auto][engineStop][outsideApp][storyFile][traceStartActivityA] engine_not_ready, interpreterEngineRunState INTERPRETER_RUN_STATE_START_ISSUED " + startIssueCount + " ERRLOG_" + ErrorLog.log(10, "EL", 202, "engine_not_ready", storyDataPath, String.valueOf(runState.state), String.valueOf(runState.startTime)) + " start " + runState.startTime + " return " + runState.returnTime + " diff " + (runState.returnTime - runState.startTime) + " (current) thisRunIndex " + runState.runIndex);
                NativeEngineLoaderHolder.reportEngineError(200, "launch engine start issued already", "null");
                Toast toast = Toast.makeText(context, context.getText(R.string.app_name) + " launch failure, internal error EL-202", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // The thresholds nest. A count of 6 or more runs both the shutdown and command 10,
                // while counts 3 to 5 run only the shutdown.
                if (startIssueCount >= 3) {
                    AsyncFileLogger.error("[auto][engineStop][outsideApp][storyFile][traceStartActivityA] HACKY_FORCE_APP_EXIT_IF_ENGINE_CONFUSED hitStartIssuedCount " + startIssueCount);
                    EngineState.nativeEngine.shutdownEngine();
                    if (startIssueCount >= 6) {
                        AppCommands.handleCommand(context, 10);
                        // This break leaves the switch just as the break after the outer if does,
                        // so both paths reach the final log line.
                        break;
                    }
                }
                break;
            // In state 2 the engine is already running, so the request is logged as EL-200 and
            // nothing is launched.
            case 2:
                codePath = codePath + "B";
                AsyncFileLogger.error("[auto][engineStop][outsideApp][storyFile][traceStartActivityA] engine_running, but this path ends here. ERRLOG_" + ErrorLog.log(10, "EL", 200, "engine_running", storyDataPath, String.valueOf(runState.state), String.valueOf(runState.startTime)));
                break;
            default:
                codePath = codePath + "D";
                AsyncFileLogger.error("[auto][engineStop][outsideApp][storyFile][traceStartActivityA] engine_not_ready, unexpected interpreterEngineRunState " + runState.state + " ERRLOG_" + ErrorLog.log(10, "EL", 201, "engine_not_ready", storyDataPath, String.valueOf(runState.state), String.valueOf(runState.startTime)));
                break;
        }
        // This is logged on every path, and codePath holds one letter naming the branch taken.
        AsyncFileLogger.stripPackage("[auto][engineStop][outsideApp][storyFile][traceStartActivityA] codePathA logged ERRLOG_" + ErrorLog.log(40, "EL", 200, codePath, storyDataPath, String.valueOf(runState.state), String.valueOf(runState.startTime)));
    }

    public static void requestLaunch(Context context, String storyDataPath) {
        AsyncFileLogger.stripPackage("[outsideApp][engineStop][storyFile][startActivity][traceStartActivityA] opening Activity, setting to run storyFile " + storyDataPath);
        // This lifts autoStartFilePick, records the path and turns scanMedia on before the activity starts.
        // defaultStoryFile is left as it was.
        PathConfig.autoStartFilePick = Integer.MAX_VALUE;
        PathConfig.defaultStoryPath = storyDataPath;
        PathConfig.scanMedia = true;
        startLaunchActivity(context);
    }

    /**
     * Starts an activity for an engine that is already running. It passes overrideChoice false, so
     * request.activityCode picks the activity and PathConfig.selectedIndex is not consulted. The
     * intent is still started through the given context, and the method returns false only when no
     * activity matches.
     */
    public static boolean openStoryActivity(Context context, LaunchRequest request) {
        AsyncFileLogger.stripPackage("[outsideApp][engineStop][storyFile][startActivity][traceStartActivityA] opening Activity for already running engine?");
        Intent intent = createStoryIntent(context, request.activityCode, true, false);
        if (ParentActivityHolder.storyParentActivity != null) {
            AsyncFileLogger.stripPackage("[outsideApp][engineStop][storyFile][startActivity][startStoryParentActivity][traceStartActivityA] :::HERE::: using startStoryParentActivity");
            intent = createStoryIntent(ParentActivityHolder.storyParentActivity, request.activityCode, true, false);
        }
        boolean launched = true;
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AsyncFileLogger.error("[startActivity] ActivityNotFoundException", e, new Object[0]);
            launched = false;
        }
        return launched;
    }

    /**
     * PathConfig.scanLevel chooses the mode. A value of 0 runs headless: no activity starts,
     * prepareEngine runs with launch code 1, and a toast may be shown. Any other value is passed
     * to createStoryIntent as the activity index, with the override allowed. The headless branch
     * reports true whatever prepareEngine returns, and the activity branch reports true only once
     * startActivity has returned.
     */
    public static boolean startLaunchActivity(Context context) {
        // The flag is cleared first, so a headless value left over from an earlier run does not
        // carry into an activity launch.
        EchoState.interpreter.headless = 0;
        boolean launched = false;
        if (PathConfig.scanLevel == 0) {
            AsyncFileLogger.warn("[startActivity][traceStartActivityA] WARNING: set to headless via launchActivityChoice engineCode " + PathConfig.autoStartEngineCode + " path " + PathConfig.defaultStoryFile.getPath() + " activitycode activityChoice headless");
            prepareEngine(PathConfig.autoStartEngineCode, 1, context.getApplicationContext());
            // The headless flag is set only after prepareEngine has returned.
            EchoState.interpreter.headless = 1;
            // sortMode 1 shows a plain text toast, and 2 shows a custom view with the launcher
            // icon and white-backed text. Any other value shows no toast, but the choice is still
            // logged.
            switch (PathConfig.sortMode) {
                case 1:
                    Toast toast = Toast.makeText(context, context.getText(R.string.story_headless_start), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.START | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    break;
                case 2:
                    LinearLayout toastLayout = new LinearLayout(context);
                    ImageView toastIcon = new ImageView(context);
                    toastIcon.setImageResource(R.drawable.ic_launcher);
                    TextView toastText = new TextView(context);
                    toastText.setText(context.getText(R.string.story_headless_start));
                    toastText.setPadding(14, 10, 14, 10);
                    toastText.setBackgroundColor(Color.WHITE);
                    toastText.setTextColor(Color.parseColor("#5D4037"));
                    toastLayout.addView(toastIcon);
                    toastLayout.addView(toastText);
                    // The alpha is set on the whole layout, so the icon fades along with the text.
                    toastLayout.setAlpha(0.84f);
                    Toast iconToast = new Toast(context);
                    iconToast.setGravity(Gravity.START | Gravity.CENTER_VERTICAL, 0, 0);
                    iconToast.setDuration(Toast.LENGTH_SHORT);
                    iconToast.setView(toastLayout);
                    iconToast.show();
                    break;
            }
            AsyncFileLogger.stripPackage("[auto][engineStop][outsideApp][storyFile][traceStartActivityA] toastchoice logged ERRLOG_" + ErrorLog.log(40, "EL", 210, String.valueOf(PathConfig.sortMode), null, null, null));
            launched = true;
        } else {
            Intent intent = createStoryIntent(context, PathConfig.scanLevel, true, true);
            // launchCode 1 and the time in milliseconds since the epoch are attached for the
            // receiving activity to read.
            intent.putExtra("launchCode", 1);
            intent.putExtra("launchInitiatedWhen", System.currentTimeMillis());
            try {
                // The activity code is read back from the intent, and -2 stands for a missing
                // extra. That happens only for index 0: with scanLevel 3 and
                // PathConfig.selectedIndex 0, the override turns the index into 0, case 0 adds no
                // extra, and -2 is stored.
                if (EchoState.lastFlags != null) {
                    EchoState.lastFlags.activityCode = intent.getIntExtra("activitycode", -2);
                }
                // Both values are recorded before startActivity, so they stay set even if it
                // throws. In that case launched remains false.
                EchoState.selectedIndex = intent.getIntExtra("activitycode", -2);
                context.startActivity(intent);
                launched = true;
                AsyncFileLogger.stripPackage("[auto][engineStop][outsideApp][storyFile][traceStartActivityA] startActivity logged ERRLOG_" + ErrorLog.log(40, "EL", 211, "startActivity_called", null, null, null));
            } catch (ActivityNotFoundException e) {
                AsyncFileLogger.error("[startActivity][traceStartActivityA] ActivityNotFoundException", e, new Object[0]);
            }
        }
        return launched;
    }

    /**
     * Maps an index to an activity. Index 2 gives the scrolling activity, 3 the flexible one and 4
     * the two-window one, each with activitycode set to the index. Index 0, 1 and every other
     * value give the bidirectional scrolling activity, with activitycode 1 except for 0, which
     * adds no extra. For example, index 7 yields the bidirectional activity with activitycode 1.
     * When overrideChoice is true and PathConfig.selectedIndex is 0 or more, that index replaces
     * the caller's.
     */
    public static Intent createStoryIntent(Context context, int activityPickIndex, boolean newTask, boolean overrideChoice) {
        Intent intent;
        if (ParentActivityHolder.storyParentActivity != null) {
            AsyncFileLogger.stripPackage("[traceStartActivityA] :::CHANGE_PARENT_ACTIVITY:::");
            // When a parent activity is held, the intent is built from it instead of the caller's
            // context, and openStoryActivity and startLaunchActivity both get that behaviour.
            context = ParentActivityHolder.storyParentActivity;
        }
        // Both branches start from the same activity class. Only the else branch swaps
        // activityPickIndex for PathConfig.selectedIndex, and the switch below may still replace
        // the intent.
        if (PathConfig.selectedIndex <= -1 || !overrideChoice) {
            intent = new Intent(context, StoryBidirectionalScrollingActivity.class);
        } else {
            intent = new Intent(context, StoryBidirectionalScrollingActivity.class);
            AsyncFileLogger.stripPackage("[CodeChangeA] what is going on? launchActivityChoiceOverride ; launchActivityChoice activitycode " + PathConfig.scanLevel);
            activityPickIndex = PathConfig.selectedIndex;
        }
        AsyncFileLogger.stripPackage("[CodeChangeA] what is going on? post launchActivityChoiceOverride ; launchActivityChoice activitycode " + PathConfig.scanLevel + " activityPickIndex " + activityPickIndex);
        switch (activityPickIndex) {
            case 0:
                break;
            case 1:
                intent.putExtra("activitycode", 1);
                break;
            case 2:
                intent = new Intent(context, StoryScrollingActivity.class);
                intent.putExtra("activitycode", activityPickIndex);
                break;
            case 3:
                intent = new Intent(context, StoryFlexibleActivity.class);
                intent.putExtra("activitycode", activityPickIndex);
                break;
            case 4:
                intent = new Intent(context, StoryTwoWindowsActivity.class);
                intent.putExtra("activitycode", activityPickIndex);
                break;
            default:
                intent.putExtra("activitycode", 1);
                break;
        }
        if (newTask) {
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-Activity context.
            // setFlags replaces any flags already set.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    // Returns 1 if the engine was already starting or running, else 0; 2 is added when the pending recreate flag was consumed.
    public static int prepareEngine(int engineCode, int activityLaunchCode, Context context) {
        String codePath = "";
        boolean engineLaunch = false;
        boolean launchSuccess = false;
        // The result starts at 1 and keeps it only when the run state is 1 or 2. For example, run
        // state 0 with a native engine present, DisplayMode.active set and EngineState.initialized
        // true gives 0 + 2 = 2. Run state 1 gives 1, and a launch code other than 1 gives 0 after
        // storing only the engine code.
        int launchResult = 1;
        // -1 keeps the current PathConfig.autoStartEngineCode.
        if (engineCode == -1) {
            codePath = codePath + "A";
        } else {
            PathConfig.autoStartEngineCode = engineCode;
            codePath = codePath + "B";
        }
        // Only launch code 1 inspects the run state or touches the engine. Every other code skips
        // straight to the log line with a result of 0.
        if (activityLaunchCode == 1) {
            String launchCodePath = codePath + "C";
            AsyncFileLogger.stripPackage("[auto][engineUnload][engineStop][enginePrep][outsideApp][storyFile][startActivity][activityPrep][storyActivity][!ST:**$] processIncomingIntentParameters launchCode " + activityLaunchCode + " interpreterEngineRunState " + StateHolder.runState.state + " engineCode " + PathConfig.autoStartEngineCode);
            switch (StateHolder.runState.state) {
                case 0:
                case 3:
                case 10:
                    codePath = launchCodePath + "D";
                    // Both branches set launchSuccess to true, so the loop body runs exactly once.
                    // It either launches the native engine or, when there is none, sets
                    // mirrorPaths and leaves engineLaunch false.
                    while (!launchSuccess) {
                        if (EngineState.nativeEngine != null) {
                            AsyncFileLogger.error("[auto][engineUnload][engineStop][enginePrep][outsideApp][storyFile][startActivity][activityPrep][storyActivity][!ST:**$] invokeInterpreterEngineWithActiveLinkingTechnique");
                            EngineState.nativeEngine.launchEngine(context);
                            engineLaunch = true;
                            launchSuccess = true;
                        } else {
                            PathConfig.mirrorPaths = true;
                            engineLaunch = false;
                            launchSuccess = true;
                            AsyncFileLogger.error("[auto][engineUnload][engineStop][enginePrep][outsideApp][storyFile][startActivity][activityPrep][storyActivity][!ST:**$] nativeInterpreterEngineHolder is null! Unable to invokeInterpreterEngine. " + Thread.currentThread() + " r 0");
                        }
                    }
                    // States 0, 3 and 10 give 0 whether or not the engine was actually launched,
                    // so a caller cannot tell those two outcomes apart from the return value.
                    launchResult = 0;
                    break;
                case 1:
                case 2:
                    codePath = launchCodePath + "E";
                    // Unlike the top of the method, this stores engineCode even when it is -1.
                    PathConfig.autoStartEngineCode = engineCode;
                    AsyncFileLogger.error("[auto][engineUnload][engineStop][enginePrep][outsideApp][storyFile][startActivity][activityPrep][storyActivity][!ST:**$] case INTERPRETER_RUN_STATE_RUN_NORMAL or INTERPRETER_RUN_STATE_START_ISSUED");
                    engineLaunch = false;
                    break;
                default:
                    codePath = launchCodePath + "F";
                    engineLaunch = false;
                    launchResult = 0;
                    break;
            }
            // The recreate flag is consumed only when the display mode is active and this call
            // launched the engine. Clearing EngineState.initialized makes a later call add 2 only
            // if something sets the flag again.
            if (DisplayMode.active) {
                codePath = codePath + "G";
                if (engineLaunch) {
                    codePath = codePath + "H";
                    if (EngineState.initialized) {
                        EngineState.initialized = false;
                        launchResult += 2;
                        AsyncFileLogger.warn("[auto][engineUnload][engineStop][enginePrep][outsideApp][storyFile][startActivity][activityPrep][storyActivity][!ST:**$] launchActivityRecreateActivityOutsideTrigger processOnCreateIntent dispatched fastRecreate() launchCode " + activityLaunchCode + " interpreterEngineRunState " + StateHolder.runState.state);
                    }
                }
            }
        } else {
            launchResult = 0;
        }
        // The log records the branch letters, for example "BCDGH" for a new engine code with a
        // launch and a recreate, together with the result.
        AsyncFileLogger.stripPackage("[auto][engineStop][outsideApp][storyFile] codePathA logged ERRLOG_" + ErrorLog.log(40, "EL", 220, codePath, String.valueOf(launchResult), null, null));
        return launchResult;
    }

    /**
     * In run state 2 this only shuts the engine down and launches nothing, leaving the launch to a
     * later call such as launchAfterShutdown. In any other state a non-null file goes straight to
     * prepareLaunch, and a null file does nothing apart from the log line, where it prints as
     * "null".
     */
    public static void shutdownEngineThenLaunch(Context context, File storyDataFile) {
        AsyncFileLogger.debug("[auto][outsideApp][engineStop][storyFile] engineLaunchShutdownFirst method storyFile " + storyDataFile + " interpreterEngineRunState " + StateHolder.runState.state);
        if (StateHolder.runState.state == 2) {
            EngineState.nativeEngine.shutdownEngine();
        } else if (storyDataFile != null) {
            String path = storyDataFile.getPath();
            AsyncFileLogger.warn("[auto][engineStop][storyFile][confusedCodeA] request to launch storyFile, but engine running and not set to force stop?");
            prepareLaunch(context, path);
        }
    }

    /**
     * The second step of a restart. A null file is only logged. Otherwise prepareLaunch runs now,
     * or 1200 ms later, so it only launches if the run state has by then become 0, 3 or 10.
     */
    public static void launchAfterShutdown(final Context context, final File storyDataFile) {
        if (storyDataFile == null) {
            AsyncFileLogger.error("[auto][engineStop][storyFile] engineLaunchShutdownSecond null storyDataFile");
        } else if (PathConfig.delayLaunchAfterShutdown) {
            // With delayLaunchAfterShutdown set, the launch waits 1200 ms on the main looper. The run state
            // is read when the Runnable runs, not when it is posted.
            new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("EngineLaunchReceiver", "[auto][engineStop][storyFile] engineLaunchShutdownSecond request to launch postDelayed path, ERRLOG_" + ErrorLog.log(50, "EL", 301, "check launch after shutdownEngine", storyDataFile.getPath(), String.valueOf(StateHolder.runState.state), String.valueOf(StateHolder.runState.startTime)));
                    StoryLauncher.prepareLaunch(context, storyDataFile.getPath());
                }
            }, 1200);
        } else {
            Log.d("EngineLaunchReceiver", "[auto][engineStop][storyFile] engineLaunchShutdownSecond request to launch, ERRLOG_" + ErrorLog.log(50, "EL", 300, "check launch after shutdownEngine", storyDataFile.getPath(), String.valueOf(StateHolder.runState.state), String.valueOf(StateHolder.runState.startTime)));
            // The state is logged right after shutdown, because prepareLaunch in the next line
            // decides its branch on that same value.
            AsyncFileLogger.stripPackage("[auto][engineStop] Interpreter state after shutdown " + StateHolder.runState.state);
            prepareLaunch(context, storyDataFile.getPath());
        }
    }

    /**
     * This and the next two methods post InvokeEngineEvent with codes 1, 2 and 3 respectively, and
     * they post only while BuildFlags.enabled is false.
     */
    public static void postLaunchEngine() {
        if (!BuildFlags.enabled) {
            EventBus.getDefault().post(new InvokeEngineEvent(1));
        }
    }

    public static void postLaunchDynamicEngine() {
        if (!BuildFlags.enabled) {
            EventBus.getDefault().post(new InvokeEngineEvent(2));
        }
    }

    public static void postStartIntegratedEngine() {
        if (!BuildFlags.enabled) {
            EventBus.getDefault().post(new InvokeEngineEvent(3));
        }
    }

    /**
     * An empty result has storyFile null and engineCode -1. Only describeStoryFile fills checksum,
     * and only the index lookup or describeStoryFile fills engineName and engineCode.
     */
    public static class StoryFileInfo {
        public File storyFile = null;
        public int engineCode = -1;
        public String engineName = null;
        public String checksum = null;
    }

    // Known SHA-256 hashes map to stories bundled in the assets; others are looked up in the story index.
    public static StoryFileInfo resolveStoryFile(Context appContext, String selectKey) {
        StoryFileInfo result = new StoryFileInfo();
        String assetName = null;
        String storyDataPath;
        boolean copied;
        // The switch on a String compares with equals, and a null selectKey makes Java throw
        // NullPointerException before any case is tried.
        switch (selectKey) {
            // Bundled entries set PathConfig.autoStartEngineCode as a side effect. They leave engineCode at
            // -1 and engineName null in the result, and only the index path fills those.
            case "c11b4cd1ce9d709bea66a33d135b13e8a8937c2a05aa95c07601d083c912ae4c":
                assetName = "Fate.z8";
                PathConfig.autoStartEngineCode = 199;
                break;
            case "a0b0569c2f57a975f868242b9a1dfe400a75e6aef92d5480eb51c81a3150eb37":
                assetName = "All_Things_Devours__R3.z5";
                PathConfig.autoStartEngineCode = 199;
                break;
            case "b2fdcc8a431b0f1ba2a5487689a1b9654ddaddea123c950846f84d1a636b8597":
                assetName = "Look_Around_the_Corner__R5.t3";
                PathConfig.autoStartEngineCode = 202;
                break;
            case "9e2e2945f6f913cdce1ea86a1adfaee79a9ecb10afa2a55d039f8ea1f2cd6f31":
                assetName = "La_Pietra_della_Luna.gblorb";
                PathConfig.autoStartEngineCode = 99;
                break;
            case "bc8621fadb371e97f63c0bd7bcd76f66628f03e8765e146339dc085fed6710b3":
                assetName = "Storm_over_London.hex";
                PathConfig.autoStartEngineCode = 800;
                break;
            case "6c23fc11932eebb04fa9983ecf54e1062d5bd0ed50fc5923e35e471d9be158e7":
                assetName = "The_Baron__EN.z8";
                PathConfig.autoStartEngineCode = 199;
                break;
            case "fad3b3342f8ee93808b284b9e72e5ffcfe443e5d4051c3b02ffe6721664da661":
                assetName = "Glk_Chess.gblorb";
                PathConfig.autoStartEngineCode = 99;
                break;
            case "211219d6f09d7f591f3c95e624753b3519f5d958e84f07aa59b55557d74cd649":
                assetName = "SpirI7wrak.gblorb";
                PathConfig.autoStartEngineCode = 99;
                break;
            case "aaff415a0eac0df8aa073ee049f7842a609b82306c97c9f007b8e95ce7ab87ea":
                assetName = "FlexibleWindowsUser1User2Styles0__R15.ulx";
                PathConfig.autoStartEngineCode = 99;
                break;
            case "3e4d906015d9b787702033662f21fc7bddcbd64959c10b50cdd458fe53359a10":
                assetName = "De_Baron__DU.z8";
                PathConfig.autoStartEngineCode = 199;
                break;
            default:
                // A key matching none of the bundled entries is looked up in the story index. The
                // result stays empty when the key is not indexed, when the indexed file is missing
                // or when its extension maps to no format. Each of those paths breaks out with
                // assetName still null, so the asset copy below is skipped.
                storyDataPath = StoryFiles.getIndexEntry(appContext, selectKey);
                if (storyDataPath != null) {
                    File storyFile = new File(storyDataPath);
                    if (storyFile.exists()) {
                        // The text after the last '.', so "/x/Fate.Z8" gives "z8". A path with no
                        // dot gives the whole path lowercased, since -1 + 1 is 0.
                        String storyExtension = storyDataPath.substring(storyDataPath.lastIndexOf('.') + 1).toLowerCase(Locale.US);
                        // The format name comes from the extension, and the engine code is then
                        // derived from that format name. A null format means the extension is
                        // unknown, so nothing is stored in the result.
                        String engineName = FormatIdentity.extensionToFormat(storyExtension);
                        if (engineName != null) {
                            result.engineName = engineName;
                            result.engineCode = FormatIdentity.formatToEngineCode(engineName);
                            result.storyFile = storyFile;
                            AsyncFileLogger.stripPackage("[outsideApp][storyFiles] FOUND SHA-256 hash story data file " + selectKey + " path " + storyDataPath + " engine " + result.engineCode + " " + result.engineName);
                            break;
                        } else {
                            AsyncFileLogger.stripPackage("[outsideApp][storyFiles] NOT FOUND, SHA-256 hash story data file " + selectKey + " path " + storyDataPath + " extension? " + storyExtension);
                            break;
                        }
                    } else {
                        AsyncFileLogger.warn("[outsideApp][storyFiles] SHA-256 hash story file missing? " + selectKey + " path " + storyDataPath);
                        break;
                    }
                } else {
                    AsyncFileLogger.warn("[outsideApp][storyFiles] SHA-256 hash story file not in database? " + selectKey);
                    break;
                }
        }
        // Bundled stories are copied from the assets folder "stories/" into the app cache
        // directory under the same name. If the copy fails, storyFile stays null, but
        // PathConfig.autoStartEngineCode has already been changed by the matching case.
        if (assetName != null) {
            File cachedCopy = new File(appContext.getCacheDir(), assetName);
            AsyncFileLogger.stripPackage("[storyFiles] copy file from assets: " + assetName);
            copied = AssetUtils.copyAsset(appContext, "stories/" + assetName, cachedCopy);
            if (copied) {
                result.storyFile = cachedCopy;
            } else {
                AsyncFileLogger.error("[storyFile] asset file failed to extract: " + assetName);
            }
        }
        return result;
    }

    /**
     * Describes a file given by its path. It applies the same rule for the text after the last dot
     * as resolveStoryFile and also stores a hash from FileHasher. It leaves PathConfig untouched.
     * A missing file or an unknown extension returns the empty defaults, and the hash is computed
     * only when the format is known.
     */
    public static StoryFileInfo describeStoryFile(Context appContext, String storyDataPath) {
        StoryFileInfo result = new StoryFileInfo();
        File storyFile = new File(storyDataPath);
        if (storyFile.exists()) {
            String storyExtension = storyDataPath.substring(storyDataPath.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            String engineName = FormatIdentity.extensionToFormat(storyExtension);
            if (engineName != null) {
                result.engineName = engineName;
                result.engineCode = FormatIdentity.formatToEngineCode(engineName);
                result.storyFile = storyFile;
                result.checksum = FileHasher.hashFile(storyFile);
            }
        }
        return result;
    }
}
