/*
 * Runs the story interpreter engine inside a started, never-bound Android service and routes the
 * app's EventBus traffic to it. Callers use the static requestStart, requestStoppage and isRunning
 * helpers. The first onStartCommand registers for events and schedules setupInterpreterEngine on a
 * private HandlerThread, which loads the native engine, builds the stdio bridge and may start the
 * web servers or auto-launch a story. The subscriber methods then pass player input, payloads and
 * link clicks to the engine. Command codes go to a second HandlerThread, where executeCommand runs
 * them and then runs any codes ActionDispatcher returns. Shared state lives in static holders such
 * as EngineState, PathConfig, StateHolder and EchoState.
 */
package com.selrino.thunderword.interpreterengine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.commonsware.android.downmgr.DownloadDemo;
import com.example.android.webserver.WebServer;
import com.helpers.threading.ThreadSleeper;
import com.selrino.AppGlobals;
import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.apphelpersa.util.ServiceChecker;
import com.selrino.prefs.IntHolder;
import com.selrino.state.SelectionState;
import com.selrino.launcher.KeyboardLauncher;
import com.selrino.startup.StartupTasks;
import com.selrino.storyfinding.ErrorReportEvent;
import com.selrino.storyfinding.StoryLoadRequest;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.commands.TokenValue;
import com.selrino.thunderecho.events.CodeHolder;
import com.selrino.thunderecho.events.IntPair;
import com.selrino.thunderecho.remglkjsonkeep.KeepViewActivity;
import com.selrino.thunderecho.launch.LaunchBroadcasts;
import com.selrino.thunderecho.launch.LaunchRequest;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.ThunderwordApplication;
import com.selrino.thunderword.a.AppCommands;
import com.selrino.thunderword.a.IndexHolder;
import com.selrino.thunderword.a.SettingCommands;
import com.selrino.thunderword.a.StoryEventRouter;
import com.selrino.thunderword.config.BuildFlags;
import com.selrino.thunderword.config.ConfigChangeHelper;
import com.selrino.thunderword.config.DebugFlags;
import com.selrino.thunderword.config.DefaultLevel;
import com.selrino.thunderword.config.FeatureFlags;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.config.Paths;
import com.selrino.thunderword.config.RenderOptions;
import com.selrino.thunderword.config.Settings;
import com.selrino.thunderword.cloud.CloudStorySync;
import com.selrino.thunderword.actions.ActionDispatcher;
import com.selrino.thunderword.enginestate.ArrangeWindowsEvent;
import com.selrino.thunderword.enginestate.EngineFailureEvent;
import com.selrino.thunderword.enginestate.EngineReturnEvent;
import com.selrino.thunderword.enginestate.EngineStatusEvent;
import com.selrino.thunderword.enginestate.InvokeEngineEvent;
import com.selrino.thunderword.enginestate.SettingChangedEvent;
import com.selrino.thunderword.events.InternalConfigChangeEvent;
import com.selrino.thunderword.events.RefreshEvent;
import com.selrino.thunderword.events.ExitEvent;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.keys.FileRefPromptEvent;
import com.selrino.thunderword.keys.KeyEntry;
import com.selrino.thunderword.keys.RemGlkScreenEvent;
import com.selrino.thunderword.keys.TextKey;
import com.selrino.thunderword.windowstate.EngineExitEvent;
import com.selrino.thunderword.outsideapps.OutsideApps;
import com.selrino.thunderword.outsideapps.broadcastpayload.EngineStatusBroadcaster;
import com.selrino.thunderword.outsideapps.broadcastpayload.RemGlkPayloadBroadcaster;
import com.selrino.thunderword.state.GenerationRecord;
import com.selrino.thunderword.state.TimedLabel;
import com.selrino.thunderword.storylaunch.EventActivityStart;
import com.selrino.thunderword.storylaunch.LaunchIntentHandler;
import com.selrino.thunderword.storylaunch.StoryLauncher;
import com.selrino.thunderword.userinterface.MainActivity;
import com.selrino.thunderword.userinterface.MenuActionHandler;
import com.selrino.thunderword.userinterface.MenuItemHolder;
import com.selrino.thunderword.userinterface.UiHelper;
import com.selrino.webinterface.control.WebServerControl;
import com.selrino.webinterface.webserving.IncomingMessageEvent;
import com.selrino.webserver.WebServerConfig;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance lives only between startService and stopService, and every onStartCommand path
 * returns START_NOT_STICKY, so the system is not asked to recreate it after it is killed.
 */
public class InterpreterEngineService extends Service {

    // last generation sent to the engine, per window index
    public static long[] windowGenerations = new long[255];

    /**
     * Counts onStartCommand calls on this instance, including calls with a null intent. One-time
     * setup runs only when it reaches exactly 1, so later start requests only log.
     */
    public int startCount = 0;

    @Override
    public IBinder onBind(Intent arg0) {
        // Do not bind. Just start/stop.
        return null;
    }

    /**
     * Tears everything down before stopping the service: the native engine, then the stdio bridge
     * threads, then the web servers. Returns false only for a null context; true means the stop
     * was requested, not that onDestroy has already run.
     */
    public static boolean requestStoppage(Context contextOrNull) {

        if (contextOrNull == null) {
            AsyncFileLogger.error("[enginePrep][startService] context is null");
            return false;
        }

        // extra shutdowns just in case

        if (EngineState.nativeEngine != null) {
            EngineState.nativeEngine.shutdownNativeEngineLogged();
            // Clearing the holder makes the next loadNativeEngine build a fresh holder instead of
            // reusing the one just shut down.
            EngineState.nativeEngine = null;
        }

        if (null != EngineState.engineInterface) {
            // The bridge threads are stopped, but engineInterface keeps its reference;
            // loadNativeEngine replaces it only after a successful library load.
            EngineState.engineInterface.stopThreads(1000);
        }

        if (WebServerControl.isServiceRunning(contextOrNull)) {
            WebServerControl.stopServers(contextOrNull);
        }

        // Stopping a started service leads the platform to call onDestroy, which unregisters from
        // EventBus and quits the handler threads.
        Intent intent = new Intent(contextOrNull, InterpreterEngineService.class);
        contextOrNull.stopService(intent);

        AsyncFileLogger.stripPackage("[enginePrep][startService] after stopService, will onDestroy() be called?");

        return true;

    }

    /**
     * Synchronized on the class, so concurrent callers issue their startService calls one at a
     * time. If the service already runs, the same instance gets another onStartCommand, which only
     * raises startCount.
     */
    public static synchronized boolean requestStart(Context context, String comment) {
        if (context == null) {
            AsyncFileLogger.error("context is null");
            return false;
        }

        AsyncFileLogger.stripPackage("[enginePrep][startService][!ST:1] issuing startService from ~PID:" + android.os.Process.myPid() + " " + Thread.currentThread() + " ~note: " + comment);

        context.startService(new Intent(context, InterpreterEngineService.class));

        return true;

    }

    public static boolean isRunning(Context context) {

        if (context == null) {
            AsyncFileLogger.error("context is null");
            return false;
        }

        // Delegates to ServiceChecker; a null context is reported as not running rather than
        // throwing.
        return ServiceChecker.isServiceRunning(InterpreterEngineService.class, context);

    }

    /**
     * Created on the first onStartCommand with a non-null intent; it runs the delayed setup task,
     * including loadNativeEngine and its sleeps, so that work stays off the main thread. onDestroy
     * quits it.
     */
    public HandlerThread serviceHandlerThread;
    public Handler serviceHandler;

    /**
     * Assigned on the first start before this service registers on EventBus, so the preference
     * writes in executeCommand find it set when they arrive through that registration.
     */
    public SharedPreferences preferences;

    public RemGlkPayloadBroadcaster remGlkBroadcastPayload;
    public EngineStatusBroadcaster engineStatusBroadcastPayload;

    public StartupTasks applicationStartup = new StartupTasks();

    /**
     * Created by command 97101 and dropped by 97100; nothing else in this service touches it.
     */
    public KeyboardLauncher sessionRecorder;

    /**
     * Built lazily by the ExitEvent handler; while it is non-null further ExitEvents start
     * nothing.
     */
    public WebViewEngine webviewEngine;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startCount++;

        AsyncFileLogger.stripPackage("[enginePrep][!ST:5] onStartCommand " + startId + " registeredCount " + startCount + " ~PID:" + android.os.Process.myPid());

        // a null intent means the system restarted the service

        if (intent == null) {
            // A null intent comes from a system restart, not from requestStart, so the service
            // stops itself instead of setting up an engine nobody asked for.
            Log.w("IES", "[enginePrep] Service was stopped and automatically restarted by the system. Stopping self now.");
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        else {
            // The handler is created before any setup so setupInterpreterEngine can post to it;
            // the null check keeps repeated starts from creating a second thread.
            if (serviceHandlerThread == null) {
                serviceHandlerThread = new HandlerThread("servicerHandlerThread");
                serviceHandlerThread.start();
                serviceHandler = new Handler(serviceHandlerThread.getLooper());
            }
        }

        // Only the first start on this instance reads preferences, registers for events, schedules
        // engine setup and loads the web server logo.
        if (startCount == 1) {

            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            if (preferences.getBoolean("toaststart0", false)) {
                ThunderwordApplication.showColdStartToast(getApplicationContext());
            }

            // With this build flag set, the default EventBus registration is skipped here, so the
            // subscriber methods below receive nothing through it.
            if (BuildFlags.hermesEventBus) {
                AsyncFileLogger.stripPackage("[internalConfig] InterpreterEngineService now registered on HermesEventBus");
            }
            else {
                EventBus.getDefault().register(this);
            }

            AsyncFileLogger.stripPackage("[!ST:&2] calling setupInterpreterEngine");

            // Must come after serviceHandler exists, because the setup task is posted to it.
            setupInterpreterEngine();

            // With the databasestart0 preference on, starts the cloud auth listener and signs in
            // with a fixed relative story file and fixed credentials argument.
            if (preferences.getBoolean("databasestart0", false)) {


                CloudStorySync cloudSync = new CloudStorySync( getApplicationContext());

                cloudSync.startAuthListener();

                File storyFile = new File("Story.gblorb");

                cloudSync.signInAndConnect("abc", storyFile);
            }

            // The logo is read from assets once and kept in a static field of the web server
            // configuration.
            WebServerConfig.logoBase64 = WebServer.loadAssetBase64(getApplicationContext(), "webserver/thunderword_h192.png");
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Setup progress marker: 0 means not started or failed the storage check, 1 means claimed, 2
     * means posted, and 10 to 23 track steps inside the task. It is volatile because the handler
     * thread writes it while other threads read it.
     */
    public volatile int setupStage = 0;

    /**
     * Can be reached from the first onStartCommand and from the storage-permission event. Any
     * stage above 0 makes later calls return, and only the storage-failure branch resets it to 0,
     * so that is the only case that allows a retry. Synchronized so two callers cannot both pass
     * the check.
     */
    public synchronized void setupInterpreterEngine() {

        if (setupStage > 0) {
            AsyncFileLogger.warn("[enginePrep][!ST:**] setupInterpreterEngineReady indicates already done, skipping. setupInterpreterEngineReadyStage " + setupStage);
            return;
        }
        setupStage = 1;

        // Runs on serviceHandlerThread after Settings.engineSetupDelayMillis, so onStartCommand
        // returns before the native library is loaded.
        Runnable setupTask = new Runnable() {

            @Override
            public void run() {

                setupStage = 10;

                AsyncFileLogger.stripPackage("[enginePrep][!ST:10] calling setupNativeCode " + Thread.currentThread());

                // Without free storage nothing is loaded and the stage goes back to 0, so a later
                // storage-write permission event can run setup again.
                if (applicationStartup.hasFreeStorage(InterpreterEngineService.this)) {

                    setupStage = 20;

                    // The outside-app broadcasters are built, and the initial status event posted,
                    // only when DefaultLevel.level is positive.
                    if (DefaultLevel.level > 0) {
                        AsyncFileLogger.stripPackage("[enginePrep][!ST:11] setup BroadcastPayloadRemGlk");

                        remGlkBroadcastPayload = new RemGlkPayloadBroadcaster(getApplicationContext());
                        engineStatusBroadcastPayload = new EngineStatusBroadcaster(getApplicationContext(), getString(R.string.broadcast_engine_running_status_target));

                        EventBus.getDefault().post(new BroadcastStatusEvent(0));
                    }

                    setupStage = 21;

                    AsyncFileLogger.stripPackage("[enginePrep][!ST:12] setupNativeCode()");

                    // Runs synchronously on the handler thread, including its sleeps, so the web
                    // server step below waits for the engine load and any auto-launch.
                    loadNativeEngine();

                    setupStage = 22;

                    // Starts the servers only if they are not already running, so a second setup
                    // pass does not start them twice.
                    if (!FeatureFlags.skipWebServerStart) {
                        if (!WebServerControl.isServiceRunning(getApplicationContext())) {
                            WebServerControl.startServers(getApplicationContext(), 8080);
                        }
                    }

                    setupStage = 23;

                }
                else {
                    AsyncFileLogger.error("[enginePrep][!ST:18] ApplicationStartup says not ready - NO setupNativeCode " + Thread.currentThread());
                    setupStage = 0;
                    Registry.textOutput.reportFailure("EnginePrep ApplicationStartup failure.");
                }

            }

        };

        AsyncFileLogger.stripPackage("[enginePrep][!ST:9] setupInterpreterEngine sending Runnable to servicerHandlerThreadHandler with delay " + Settings.engineSetupDelayMillis + " ~PID:" + android.os.Process.myPid() + " " + Thread.currentThread());

        setupStage = 2;

        // Stage 2 is set before posting, so a call arriving during the delay still sees a stage
        // above 0 and returns.
        serviceHandler.postDelayed(setupTask, Settings.engineSetupDelayMillis);

    }

    /**
     * Reuses an existing engine holder or creates one, choosing the loader variant by
     * Settings.useEngineLoader. It then loads the native library and, only on success, replaces
     * the stdio bridge. The debug runner, stdio threads and auto-launch steps follow, each behind
     * its own setting.
     */
    public synchronized void loadNativeEngine() {

        if (EngineState.nativeEngine == null) {
            AsyncFileLogger.stripPackage("[enginePrep][!ST:20] BridgeSpot.nativeInterpreterEngineHolder null, creating Holder");

            AsyncFileLogger.stripPackage("[enginePrep] Memory before creating NativeEngine Holder object " + Runtime.getRuntime().totalMemory() + " getNativeHeapAllocatedSize " + Debug.getNativeHeapAllocatedSize());

            if (Settings.useEngineLoader) {
                EngineState.nativeEngine = new NativeEngineLoaderHolder();
            }
            else {
                EngineState.nativeEngine = new NativeEngineHolder();
            }
        }
        else {
            AsyncFileLogger.stripPackage("[enginePrep][!ST:21] found nativeInterpreterEngineHolder");
        }

        // When the load reports failure, engineInterface keeps whatever it held before, which may
        // be null, and the steps below check it or depend on it.
        if (EngineState.nativeEngine.loadNativeLibrary()) {
            AsyncFileLogger.stripPackage("[enginePrep][!ST:50] loadNativeLibrary says we are good to go.");

            ThreadSleeper.sleep(100L);

            AsyncFileLogger.stripPackage("[enginePrep][!ST:51] creating StandardInputOutputWorker");

            // The bridge is built with this service, and onEvent(FileRefPromptEvent) and
            // onEvent(KeyEntry) later send through it.
            EngineState.engineInterface = new StdioEngineBridge(this);

            AsyncFileLogger.stripPackage("after StandardInputOutputWorker");

            // Records the load with both PathConfig flags and the native library directory, with
            // the leading "/data/app/" part removed by replaceFirst.
            ErrorLog.log(40, "ES", 1, "load_native_library", Boolean.toString(PathConfig.confirmDelete), Boolean.toString(PathConfig.autoLaunchOnServiceStart), this.getApplicationInfo().nativeLibraryDir.replaceFirst("/data/app/", ""));

        }
        else {
            AsyncFileLogger.error("[enginePrep][!ST:52] loadNativeLibrary FAILED, already loaded?");
        }

        // The runner is created at most once, because of the null check, and only when the debug
        // overlay setting is on.
        if (Settings.debugOverlay && EngineState.engineRunner == null) {
            EngineState.engineRunner = new EngineRunner(getApplicationContext());
        }

        // The stdio threads start only when PathConfig.confirmDelete is set and a bridge exists,
        // from this load or an earlier one.
        if (PathConfig.confirmDelete && EngineState.engineInterface != null) {

            try {

                // The two Thread.sleep calls add a 200 ms pause before starting the threads; if
                // either is interrupted, startStdIoThreads is skipped and only an error is logged.
                Thread.sleep(100L);

                Thread.sleep(100L);

                AsyncFileLogger.stripPackage("calling stdPutter.createThreadsStdInStdOut [enginePrep][auto][!ST:62] autoPrepStdInStdOutOnServiceStart");

                EngineState.engineInterface.startStdIoThreads();

            }
            catch (InterruptedException e) {
                AsyncFileLogger.error("InterruptedException on sleep");
            }

        }

        // auto launch a story when the service starts
        if (PathConfig.autoLaunchOnServiceStart) {

            // Auto-launch sleeps and then launches on the setup handler thread, so that thread is
            // busy for the whole wait.
            AsyncFileLogger.debug("SLEEP before calling nativeInterpreterEngineHolder.invokeInterpreterEngineWithActiveLinkingTechnique [enginePrep][auto] autoLaunchStoryOnServiceStart " + Thread.currentThread());

            ThreadSleeper.sleep(2500L);

            AsyncFileLogger.stripPackage("calling nativeInterpreterEngineHolder.invokeInterpreterEngineWithActiveLinkingTechnique [enginePrep][auto][!ST:**$] autoLaunchStoryOnServiceStart " + Thread.currentThread());

            // Runs even when the library load above failed, using whichever holder
            // EngineState.nativeEngine holds.
            EngineState.nativeEngine.launchEngine(this.getApplicationContext());
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        // Only logs; the service keeps running after its task is swiped away.
        AsyncFileLogger.warn("onTaskRemoved");
    }

    @Override
    public void onDestroy() {
        // Clears the shared running flag first, so other code sees the engine as stopped before
        // the threads are quit.
        AsyncFileLogger.stripPackage("onDestroy(), did I believe I was started? " + EngineState.running.get());
        EngineState.running.set(false);
        EventBus.getDefault().unregister(this);
        // Quitting a HandlerThread discards queued messages, so a setup task or command batch
        // still waiting in either queue does not run.
        if (serviceHandlerThread != null) {
            serviceHandlerThread.quit();
        }
        if (eventCodeHandlerThread != null) {
            eventCodeHandlerThread.quit();
        }
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EngineStatusEvent event) {
        // Status events are only logged here.
        AsyncFileLogger.stripPackage("[enginePrep] onEvent EventEngineDataStatus thread " + Thread.currentThread());
    }

    // story to launch once the engine confirms it has unloaded
    public File autoLaunchStoryFile = null;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SettingChangedEvent event) {
        AsyncFileLogger.debug("[auto][storyFile] EventEngineStoryStopLoadChange " + event.reason);
        // kept only when a running engine is stopped first; otherwise the story launches at once
        autoLaunchStoryFile = StateHolder.runState.state == 2 ? event.storyFile : null;
        // The story file goes to the launcher in both cases; autoLaunchStoryFile only decides
        // whether onEventEngineUnload launches it again later.
        StoryLauncher.shutdownEngineThenLaunch(this, event.storyFile);

    }

    // called when the native engine has returned control
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventEngineUnload(EngineReturnEvent event) {

        // The followLinks branch takes priority and is cleared before relaunching, so each setting
        // causes one relaunch. autoLaunchStoryFile is left untouched in this branch and stays
        // pending. This handler runs on an EventBus worker thread, while autoLaunchStoryFile is
        // written on the main thread.
        if (PathConfig.followLinks) {
            PathConfig.followLinks = false;
            AsyncFileLogger.stripPackage("[enginePrep][engineUnload][engineStop] onEvent EventEngineUnloaded autoStartRunStoryWhenEngineConfirmedExitFlag branch, thread " + Thread.currentThread() + " ~PID:" + android.os.Process.myPid() + " loader returnCode: " + event.returnCode);

            StoryLauncher.postLaunchEngine();

        }
        else if (autoLaunchStoryFile != null) {

            AsyncFileLogger.stripPackage("[enginePrep][engineUnload][engineStop][auto][storyFile] onEvent EventEngineUnloaded thread " + Thread.currentThread() + " ~PID:" + android.os.Process.myPid() + " loader returnCode: " + event.returnCode + " file: " + autoLaunchStoryFile.getPath());

            StoryLauncher.launchAfterShutdown(this, autoLaunchStoryFile);

            // Clearing the file after the launch means a later return event does not launch the
            // same story again.
            autoLaunchStoryFile = null;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(InvokeEngineEvent event) {

        AsyncFileLogger.stripPackage("[enginePrep][!ST:**$] onEvent EventInvokeInterpreterEngine thread " + Thread.currentThread() + " ~PID:" + android.os.Process.myPid());

        // The technique value picks one of three launch methods on the existing holder; any other
        // value is only logged.
        switch (event.technique) {
            case 1:
                EngineState.nativeEngine.launchEngine(this.getApplicationContext());
                break;
            case 2:
                EngineState.nativeEngine.launchDynamicEngine(this.getApplicationContext());
                break;
            case 3:
                EngineState.nativeEngine.startIntegratedEngine();
                break;
            default:
                AsyncFileLogger.error("[enginePrep] Unknown technique for EventInvokeInterpreterEngine");
                break;
        }

    }

    // input arriving over the WebSocket
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventWebSocketIncoming(IncomingMessageEvent event) {

        // Newlines are shown as "~~CR~~" so a multi-line message stays on one log line.
        AsyncFileLogger.stripPackage("[dataToEngine][playerInput] onEvent EventWebSocketIncoming thread " + Thread.currentThread() + " ~PID:" + android.os.Process.myPid() + " input: '" + event.message.replace("\n", "~~CR~~") + "'");

        // Only messages that begin with the exact prefix "{ t=" are parsed as structured messages;
        // anything else is treated as a line of player text.
        if (event.message.startsWith("{ t=")) {

            try {
                JSONObject json = new JSONObject(event.message);

                // Field "t" picks the message kind: 0 for a key, 1 for a command code, and other
                // values are ignored. A missing field throws JSONException, which is caught below.
                int messageType = json.getInt("t");

                switch (messageType) {

                    case 0:

                        CodeHolder codeHolder = new CodeHolder(json.getInt("kc"));
                        codeHolder.counter = json.getInt("dkc");

                        // The CodeHolder is posted whatever the input setting, while the write
                        // below depends on it.
                        EventBus.getDefault().post(codeHolder);

                        // The key goes to the engine as one character from codeHolder.id, with no
                        // newline; an id of 65 is written as "A".
                        String keyCharacter = Character.toString((char)codeHolder.id);

                        if (EchoState.interpreter.acceptWebSocketInput) {
                            Registry.playerInput.write(keyCharacter);
                        }

                        break;

                    case 1:

                        int commandCode = json.getInt("cc");

                        // The command code is posted as a TokenValue named "websocket", so it
                        // reaches onEventPostingThread and runs like any other command code.
                        EventBus.getDefault().post(new TokenValue(commandCode, "websocket"));

                        break;

                    default:
                        break;

                }


            }
            catch (JSONException e) {
                AsyncFileLogger.logException("dataToEngine][playerInput] onEvent EventWebSocketIncoming JSON parsing error", e);
            }

        }
        else {

            // A plain message gets a newline added, so the engine receives it as one full input
            // line.
            if (EchoState.interpreter.acceptWebSocketInput) {
                Registry.playerInput.write(event.message + "\n");
            }

        }

    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(TimedLabel event) {

        AsyncFileLogger.stripPackage("[dataToEngine][playerInput] onEvent EventPlayerInputToInterpreterEngine thread " + Thread.currentThread() + " ~PID:" + android.os.Process.myPid() + " input: '" + event.text.replace("\n", "~~CR~~") + "' gen " + event.timestamp);

        // Unlike the web socket path, this input uses send rather than write and does not check
        // acceptWebSocketInput.
        Registry.playerInput.send(event.text);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(InternalConfigChangeEvent msg) {

        AsyncFileLogger.stripPackage("[internalConfig][!ST:^0] onEvent EventInternalConfigurationChange thread " + Thread.currentThread() + " ~PID:" + android.os.Process.myPid() + " event: " + msg.toString());

        // Every change goes to ConfigChangeHelper first; only a storage-write grant (type 1, value
        // 1) also retries engine setup.
        ConfigChangeHelper.handleConfigChange(msg.type, msg.value);

        switch (msg.type) {
            case 1:
                // storage write permission granted
                if (msg.value == 1) {

                    AsyncFileLogger.stripPackage("[!ST:&1] EventInternalConfigurationChange calling setupInterpreterEngine, got CONFIG_PERMISSION_STORAGE_WRITE");


                    // Returns at once if an earlier attempt already claimed setup; after a storage
                    // failure reset it to 0, this runs the setup again.
                    setupInterpreterEngine();
                }
                break;
            default:
                break;
        }

    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(GenerationRecord windowFrame) {

        AsyncFileLogger.stripPackage("[playerInput][MP_A] EventStoryUpdateFrame came in, ~PID:" + android.os.Process.myPid() + " event " + windowFrame.generation + " " + Thread.currentThread());

        // The frame's generation is passed to autoRespond only when PathConfig.checkWritable is
        // set; otherwise the frame is only logged.
        if (PathConfig.checkWritable) {
            StoryEventRouter.autoRespond(windowFrame.generation);
        }

    }

    // hyperlink click from a clickable span
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IntPair msg) {

        // Handled on the main thread because the optional Toast below needs a looper thread; the
        // two values are passed to clickLink unchanged.
        if (DebugFlags.hyperlinkDebug) { AsyncFileLogger.debug("[glkHyper] uniqueClickableSpan hyperLink click " + msg.x + " glkWinId " + msg.y); }

        if (RenderOptions.onscreenDebug) {
            Toast.makeText(this, "Glk HyperLink click, story index " + msg.x + " glkWinId " + msg.y, Toast.LENGTH_SHORT).show();
        }

        Registry.playerInput.clickLink(msg.x, msg.y);
    }


    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(FileRefPromptEvent msg) {

        // Runs on the posting thread. The counter is raised for every payload, so only the first
        // four payloads (counts 0 to 3) are logged as warnings, and count 4 onward is not.
        InterpreterState interpreter = EchoState.interpreter;
        int count = interpreter.payloadCount++;
        if (count < 4) {
            AsyncFileLogger.warn("[PayloadToEngine][dataToEngine][auditA] first ones for story, #" + count + " '" + msg.payload.replace("\n", "~~CR~~") + "' useIndicator " + msg.useIndicator);
        }

        if ( EngineState.engineInterface != null )
        {

            AsyncFileLogger.stripPackage("[PayloadToEngine][glkTimer][dataToEngineWrite][EXTREME_Check] '" + msg.payload.replace("\n", "~~CR~~") + "' useIndicator " + msg.useIndicator);

            // A negative window index skips the ordering check and is always sent. For a
            // non-negative index, if window 2 last sent generation 5, a payload with generation 5
            // is dropped and generation 6 is sent and recorded.
            if (msg.windowIndex >= 0) {

                long previous = windowGenerations[msg.windowIndex];

                // drop payloads whose generation is not newer than the last one sent for this window
                if (previous >= msg.generation) {
                    AsyncFileLogger.error("[PayloadToEngine][dataToEngine][dataToEngineWrite][EXTREME_Check] window + " + msg.windowIndex + " generation overrun " + msg.generation);
                }
                else {
                    windowGenerations[msg.windowIndex] = msg.generation;

                    EngineState.engineInterface.sendPayload(msg.payload, msg.useIndicator);
                }
            }
            else {

                EngineState.engineInterface.sendPayload(msg.payload, msg.useIndicator);

            }

        }
        else
        {
            // Without a bridge the payload is not queued or retried; it exists only in this log
            // line.
            AsyncFileLogger.error("[PayloadToEngine][dataToEngine] unable to send data, problem with BrdigeSpot.stdPutter, lost: '" + msg.payload.replace("\n", "~~CR~~") + "' useIndicator " + msg.useIndicator);
        }

    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(RemGlkScreenEvent msg) {

        // Runs on the posting thread and expects a holder to exist.
        EngineState.nativeEngine.initRemGlkScreen();
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(TextKey msg) {

        // Text is handed straight to the text output on the posting thread.
        Registry.textOutput.submit(msg.text);
    }

    // error event from native engine
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(KeyEntry msg) {

        // Either the stop-on-any-error setting or a code above 100 stops the engine: run state 10
        // with a timestamp, then the bridge threads stop. Code 101 stops, while code 100 is only
        // reported and followed by an EngineExitEvent(-1, 500).
        if (Settings.stopOnAnyEngineError) {

            StateHolder.runState.state = 10;
            StateHolder.runState.changedAt = System.currentTimeMillis();

            EngineState.engineInterface.stopThreads(1);
        }
        else {
            if (msg.code > 100) {

                StateHolder.runState.state = 10;
                StateHolder.runState.changedAt = System.currentTimeMillis();

                EngineState.engineInterface.stopThreads(1);
            }
            else {
                Registry.textOutput.reportError("native Engine error (" + msg.code + "): " + msg.label);

                EventBus.getDefault().post(new EngineExitEvent(-1, 500));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventActivityStart msg) {

        AsyncFileLogger.stripPackage("[CodeChangeF] really, this was my mistake? here before call is rootView0 going to be null? is null? " + (msg.rootView == null));

        // Any exception while handling the launch intent is logged and dropped, so a bad intent
        // cannot crash the main thread here.
        try {
            LaunchIntentHandler handler = new LaunchIntentHandler(getApplicationContext(), msg.rootView);
            handler.processIncomingIntent(msg.intent);
        }
        catch (Exception anything) {
            AsyncFileLogger.debug("Exception", anything);
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(MenuItemHolder msg) {

        if (msg.menuItem != null) {
            AsyncFileLogger.warn("[menuPick] EventMenuPickCommon " + msg.menuItem.getItemId());
        }

        // One handler is created on first use and reused, so state it keeps between menu picks
        // survives.
        if (dialogManager == null) {
            dialogManager = new MenuActionHandler();
        }

        // The enabled flag means "close the dialogs"; otherwise the menu item and activity go to
        // the handler, even when menuItem is null, which only skips the log above.
        if (msg.enabled) {

            // dismiss the dialogs
            AsyncFileLogger.warn("[menuPick][popupDialog] EventMenuPickCommon closeDialogs");
            dialogManager.releaseHelper();
        }
        else {
            dialogManager.handleMenuItem(msg.menuItem, msg.activity);
        }

    }


    protected MenuActionHandler dialogManager;

    // on the main thread: a launch can show a toast, which the posting redirect thread cannot
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent msg) {

        AsyncFileLogger.stripPackage("[enginePrep][dataToEngine][dataFromEngine][!ST:#0] EventNativeRedirectSetupReady, TIME TO LAUNCH STORY? " + PathConfig.mirrorPaths);

        // One-shot flag: it is cleared before the launch, so later redirect-ready events do not
        // launch again until something sets it.
        if (PathConfig.mirrorPaths) {
            PathConfig.mirrorPaths = false;

            AsyncFileLogger.warn("[enginePrep][dataToEngine][dataFromEngine][!ST:#0] EventNativeRedirectSetupReady, DOING invokeInterpreterEngineWithActiveLinkingTechnique" );

            EngineState.nativeEngine.launchEngine(this.getApplicationContext());
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(ArrangeWindowsEvent event) {

        // Clears the holder's auto-start confirmation, with the event name as a label.
        EngineState.nativeEngine.clearAutoStartConfirmation("EventNewStoryLaunchMainCalled");

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IndexHolder msg) {

        AsyncFileLogger.stripPackage("[activityCmd] EventSimpleCommand commandCode " + msg.value);

        // Code 104 shuts the engine down, and codes 100 and 103 pass 2000 with 0 or 1 to
        // SettingCommands. Other values are ignored.
        switch (msg.value) {

            case 104:

                EngineState.nativeEngine.shutdownEngine();

                break;

            case 100:
                SettingCommands.handleSetting(getApplicationContext(), 2000, 0);
                break;

            case 103:
                SettingCommands.handleSetting(getApplicationContext(), 2000, 1);
                break;

            default:
                break;

        }

    }


    /**
     * All three are created together on the first command-code event, so every batch after that
     * runs serially, in post order, on this one thread.
     */
    protected HandlerThread eventCodeHandlerThread;
    protected Handler eventCodeHandler;
    protected AtomicInteger eventCodeGeneration;

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEventPostingThread(final TokenValue tokenValues) {

        // The array's commas are replaced by semicolons in the logged text.
        ErrorLog.log(40, "ZC", 1, "EventSettingCodeExecute", Arrays.toString(tokenValues.values).replace(",", ";"), null, null);

        AsyncFileLogger.stripPackage("[commandCode] EventSettingCodeExecute got " + Arrays.toString(tokenValues.values) + " " + Thread.currentThread() + " callNote " + tokenValues.name);

        if (eventCodeHandlerThread == null) {
            eventCodeHandlerThread = new HandlerThread("RunEventCodes");
            eventCodeHandlerThread.start();
            eventCodeHandler = new Handler(eventCodeHandlerThread.getLooper());
            eventCodeGeneration = new AtomicInteger(0);
        }

        // Numbers each batch from 0; the number labels log lines only and is shared by nested
        // batches.
        int generation = eventCodeGeneration.getAndIncrement();

        // The array is captured as-is for the runnable, which reads it later on the command
        // thread.
        final int[] codes = tokenValues.values;

        // run the codes off the posting thread
        Runnable runCodes = new Runnable() {
            @Override
            public void run() {

                runEventCodes(generation, codes);

            }
        };

        // The posting thread only enqueues, so a slow command does not block whoever posted the
        // TokenValue.
        eventCodeHandler.post(runCodes);
    }

    /**
     * Runs codes in order, depth first: for [A, B], if A returns [C], then C runs before B, all
     * under the same generation. An exception in this loop stops the rest of this batch, but a
     * nested batch catches its own, so the outer loop carries on.
     */
    public void runEventCodes(int generation, int[] codes) {

        // codes returned by a command are run the same way, recursively

        try {

            for (int counter = 0; counter < codes.length; counter++) {

                int code = codes[counter];

                AsyncFileLogger.stripPackage("[commandCode] EventSettingCodeExecute run() # " + generation + " arrayIndex " + counter + " code " + code + " codes: " + Arrays.toString(codes) + " " + Thread.currentThread());

                int[] more = executeCommand(code);

                if (more.length > 0) {

                    AsyncFileLogger.stripPackage("[commandCode] EventSettingCodeExecute run() # " + generation + " arrayIndex " + counter + " code " + code + " RETURNED batch codes: " + Arrays.toString(more));

                    runEventCodes(generation, more);

                }

            }

        }
        catch (Exception anything) {
            AsyncFileLogger.debug("[commandCode] Exception ", anything);
        }

    }

    /*
    Runs a single command code. Codes not handled here go to the ActionDispatcher,
    whose returned codes are run afterwards.
     */
    public int[] executeCommand(int code) {

        // last launched story, if any
        LaunchRequest lastLaunch = EchoState.lastFlags;

        // Every case handled here returns an empty array, so only codes passed to ActionDispatcher
        // can lead to follow-up codes. Codes 3020 to 3031 each pass a fixed argument to
        // shareStories.
        switch (code) {

            case 3020:
                OutsideApps.shareStories(getApplicationContext(), -1);
                break;

            case 3021:
                OutsideApps.shareStories(getApplicationContext(), 99);
                break;

            case 3022:
                OutsideApps.shareStories(getApplicationContext(), 199);
                break;

            case 3023:
                OutsideApps.shareStories(getApplicationContext(), 500);
                break;

            case 3024:
                OutsideApps.shareStories(getApplicationContext(), 98);
                break;

            case 3025:
                OutsideApps.shareStories(getApplicationContext(), 800);
                break;

            case 3026:
                OutsideApps.shareStories(getApplicationContext(), 900);
                break;

            case 3027:
                OutsideApps.shareStories(getApplicationContext(), 1000);
                break;

            case 3028:
                OutsideApps.shareStories(getApplicationContext(), 1001);
                break;

            case 3029:
                OutsideApps.shareStories(getApplicationContext(), 201);
                break;

            case 3030:
                OutsideApps.shareStories(getApplicationContext(), 202);
                break;

            case 3031:
                OutsideApps.shareStories(getApplicationContext(), 1100);
                break;

            case 4000:

                // Clearing followLinks first keeps onEventEngineUnload from taking its relaunch
                // branch; the posted SettingChangedEvent is then handled by this service on the
                // main thread.
                PathConfig.followLinks = false;
                EventBus.getDefault().post(new SettingChangedEvent(1, 1, 0, null));

                break;

            case 4010:

                PathConfig.followLinks = false;
                EventBus.getDefault().post(new SettingChangedEvent(1, 1, 0, null));

                // The app command runs two seconds later on the main thread, whatever the engine
                // state is by then.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppCommands.handleCommand(getApplicationContext(), 10);
                    }
                }, 2000L);

                break;

            case 4100:

                // Relaunches the last launch request; with none recorded, only an error is logged.
                if (lastLaunch != null) {
                    LaunchBroadcasts.launchStory(getApplicationContext(), lastLaunch);
                }
                else {
                    AsyncFileLogger.error("StoryLaunchInfo is null onClick");
                }

                break;

            case 5000:

                EventBus.getDefault().post(new UiHelper());

                break;

            case 5001:
            case 5011:

                // Opens the last story when one is known; otherwise MainActivity opens in a new
                // task, which a service needs to start an activity.
                if (lastLaunch != null) {
                    StoryLauncher.openStoryActivity(getApplicationContext(), lastLaunch);
                }
                else {
                    Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);
                    // a service starts an activity only in a task of its own
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }

                break;

            case 5500:
            case 5501:
            case 5502:
            case 5503:
            case 5504:
            case 5590:

                // The pick index is the offset from 5500: codes 5500 to 5504 give 0 to 4, and 5590
                // gives 90.
                int pickIndex = code - 5500;

                Intent storyIntent = StoryLauncher.createStoryIntent(getApplicationContext(), pickIndex, true, false);
                startActivity(storyIntent);

                break;

            case 6100:
                // Every preset uses a 9 by 18 pixel cell. Codes 6100 to 6151 set both columns and
                // rows, for example 6110 gives 80 by 25 cells, which is 720 by 450 pixels.
                setGridSize(9, 18, 124, 28);
                break;

            case 6110:
                setGridSize(9, 18, 80, 25);
                break;

            case 6111:
                setGridSize(9, 18, 96, 25);
                break;

            case 6120:
                setGridSize(9, 18, 132, 25);
                break;

            case 6121:
                setGridSize(9, 18, 132, 28);
                break;

            case 6122:
                setGridSize(9, 18, 148, 28);
                break;

            case 6130:
                setGridSize(9, 18, 60, 30);
                break;

            case 6131:
                setGridSize(9, 18, 40, 30);
                break;

            case 6140:
                setGridSize(9, 18, 80, 20);
                break;

            case 6141:
                setGridSize(9, 18, 132, 20);
                break;

            case 6150:
                setGridSize(9, 18, 60, 20);
                break;

            case 6151:
                setGridSize(9, 18, 50, 18);
                break;

            case 6200:
                // Codes 6200 to 6205 keep the current column count and change only the rows.
                setGridSize(9, 18, EchoState.interpreter.columns, 36);
                break;

            case 6201:
                setGridSize(9, 18, EchoState.interpreter.columns, 40);
                break;

            case 6202:
                setGridSize(9, 18, EchoState.interpreter.columns, 48);
                break;

            case 6203:
                setGridSize(9, 18, EchoState.interpreter.columns, 64);
                break;

            case 6204:
                setGridSize(9, 18, EchoState.interpreter.columns, 96);
                break;

            case 6205:
                setGridSize(9, 18, EchoState.interpreter.columns, 128);
                break;

            case 6250:
                // Codes 6250 to 6254 keep the current row count and change only the columns.
                setGridSize(9, 18, 64, EchoState.interpreter.rows);
                break;

            case 6251:
                setGridSize(9, 18, 68, EchoState.interpreter.rows);
                break;

            case 6252:
                setGridSize(9, 18, 72, EchoState.interpreter.rows);
                break;

            case 6253:
                setGridSize(9, 18, 76, EchoState.interpreter.rows);
                break;

            case 6254:
                setGridSize(9, 18, 160, EchoState.interpreter.rows);
                break;

            case 9100:
            case 9102:
            case 9104:
            case 9106:

                // The even codes 9100 to 9106 stop the servers and the odd codes 9101 to 9107
                // start them; the running check makes a repeated code do nothing.
                if (WebServerControl.isServiceRunning(getApplicationContext())) {
                    WebServerControl.stopServers(getApplicationContext());
                }

                break;

            case 9101:
            case 9103:
            case 9105:
            case 9107:

                if (!WebServerControl.isServiceRunning(getApplicationContext())) {
                    WebServerControl.startServers(getApplicationContext(), 8080);
                }

                break;

            case 13100:

                File profileDirObject = new File(Paths.profileDir);

                // listFiles returns null for a missing or non-directory path, which deletes
                // nothing. Files ending in ".glkdata" are deleted and the result of delete is not
                // checked.
                File[] filesFound = profileDirObject.listFiles();
                if (filesFound != null) {
                    for (File file : filesFound) {
                        if (file.getName().endsWith(".glkdata")) {
                            file.delete();
                        }
                    }
                }

                break;

            case 97020:
                // This preference is read only on an instance's first start, so the change shows
                // at the next fresh service start.
                preferences.edit().putBoolean("toaststart0", false).apply();
                break;

            case 97021:
                preferences.edit().putBoolean("toaststart0", true).apply();
                break;

            case 97100:
                // Dropping the reference allows a later 97101 to create a new KeyboardLauncher;
                // 97101 leaves an existing one in place.
                sessionRecorder = null;
                break;

            case 97101:
                if (sessionRecorder == null) {
                    sessionRecorder = new KeyboardLauncher(getApplicationContext());
                }
                break;

            case 98100:

                Intent download = new Intent(this, DownloadDemo.class);
                // A service context can start an activity only in a new task, hence the flag.
                download.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(download);

                break;

            case 98200:

                Intent keepView = new Intent(getApplicationContext(), KeepViewActivity.class);
                keepView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(keepView);

                break;

            case 98101:

                if (AppGlobals.scanHandler != null) {

                    // Does nothing when no scan handler is registered in AppGlobals.
                    AppGlobals.scanHandler.sendEmptyMessage(2);
                }

                break;

            default:
                // The dispatcher's array is returned as it is, and runEventCodes runs its codes
                // right after this one.
                return ActionDispatcher.dispatch(code, getApplicationContext());

        }

        return new int[0];

    }

    // character cell size in pixels and grid size in cells; pixel size is derived from both
    public void setGridSize(int charWidth, int charHeight, int columns, int rows) {
        InterpreterState interpreter = EchoState.interpreter;
        interpreter.charWidth = charWidth;
        interpreter.charHeight = charHeight;
        interpreter.columns = columns;
        interpreter.rows = rows;
        // The pixel size is derived from the new values, so it always matches cell size times grid
        // size; 9 × 132 gives 1188 and 18 × 28 gives 504.
        interpreter.screenWidth = interpreter.charWidth * interpreter.columns;
        interpreter.screenHeight = interpreter.charHeight * interpreter.rows;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EngineFailureEvent msg) {

        // Shown on the main thread, centered, with the error code after "R".
        Toast toast = Toast.makeText(this, getText(R.string.app_name) + " engine error, code R" + msg.errorCode, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ExitEvent msg) {

        AsyncFileLogger.stripPackage("[WebViewEngine] EventWebviewEngineRun");

        // Starts the engine once; later ExitEvents do nothing while the field holds an instance.
        if (webviewEngine == null) {
            webviewEngine = new WebViewEngine();
            webviewEngine.start(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(SelectionState msg) {

        // Reports the event's position back as the command code, with result 1, the current time
        // and a fixed sender name, as a broadcast with no target package set.
        Intent intent = new Intent("interactivefiction.enginemeta.commandcode.result");
        intent.putExtra("commandcode", msg.position);
        intent.putExtra("result", 1);
        intent.putExtra("when", System.currentTimeMillis());
        intent.putExtra("sender", "com.selrino.thunderword.experimental");

        this.sendBroadcast(intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IntHolder msg) {

        // Shown on the main thread with the count of discovered stories taken from the event.
        Toast.makeText(this, getText(R.string.app_name_verbose) + " discovered stories: " + msg.value, Toast.LENGTH_LONG).show();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StoryLoadRequest msg) {}


    /**
     * With BACKGROUND mode, a post from the main thread is delivered on EventBus's background
     * thread, and a post from any other thread on that thread. The event's fields go into the
     * error log unchanged.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ErrorReportEvent msg) {
        ErrorLog.log(msg.severity, msg.source, msg.level, msg.action, msg.detail, null, null);
    }

}
