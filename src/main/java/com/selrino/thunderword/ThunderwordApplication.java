/*
 * Sets up process-wide state and crash handling at startup, and turns engine crash events into a
 * report and a toast. attachBaseContext installs MultiDex and, only when acraEnabled is true,
 * configures ACRA. onCreate fills the static globals (EchoState, AppGlobals, SessionState, Paths)
 * with this build's identity and registers on the EventBus. When ACRA is off, it also starts
 * Firebase with an uncaught-exception handler, and it may then start the interpreter engine
 * service. The crash event handler builds crashMessage and posts an EngineEvent, and the later
 * final-report event shows that message, so the crash event must arrive first for the toast to
 * carry real text.
 */
package com.selrino.thunderword;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Debug;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crash.FirebaseCrash;
import com.helpers.threading.ThreadSleeper;
import com.selrino.AppGlobals;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.permission.PermissionHelper;
import com.selrino.session.SessionState;
import com.selrino.startup.StartupTasks;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.story.StoryInfo;
import com.selrino.thunderword.apperror.CrashStateTracker;
import com.selrino.thunderword.apperror.EventAppErrorCrash;
import com.selrino.thunderword.apperror.EventAppErrorFinalReport;
import com.selrino.thunderword.apperror.SelriNoErrorSenderFactory;
import com.selrino.thunderword.config.BuildFlags;
import com.selrino.thunderword.config.EngineConfig;
import com.selrino.thunderword.config.Paths;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.interpreterengine.EngineEvent;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.webserver.WebServerConfig;

import java.util.List;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ThunderwordApplication extends Application {

    /**
     * Checked in both attachBaseContext and onCreate to choose between ACRA and the Firebase crash
     * handler.
     */
    public static boolean acraEnabled = false;

    /**
     * Static one-shot guards: each event handler below acts only on its first event in the
     * process, and later events are logged and dropped.
     */
    public static boolean crashReportSent = false;
    public static boolean finalReportSent = false;
    /**
     * Holds "????" until the crash handler builds the message text; the final report shows
     * whatever is here.
     */
    String crashMessage = "????";
    /**
     * -1 until a crash event is handled; after that it is the value returned by
     * CrashStateTracker.recordCrash, which is appended to the end of the message.
     */
    public int crashCount = -1;

	private Thread.UncaughtExceptionHandler defaultHandler;

	@Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex must be installed here, before onCreate, so that classes in secondary dex files
        // can load when later code touches them.
        MultiDex.install(this);

        if (acraEnabled)
        {
            try {
                // ACRA takes report sender factory classes rather than instances and creates them
                // itself.
                Class[] reportSenderFactoryClasses = new Class[1];
                reportSenderFactoryClasses[0] = SelriNoErrorSenderFactory.class;

                final ConfigurationBuilder builder
                        = new ConfigurationBuilder(this).setReportSenderFactoryClasses(reportSenderFactoryClasses);

                // DIALOG mode asks the user before a report is sent, using the title, text and
                // icon resources given here.
                builder.setReportingInteractionMode(ReportingInteractionMode.DIALOG)
                        .setResDialogTitle(R.string.appcrash_dialog_title)
                        .setResDialogText(R.string.appcrash_dialog_text)
                        .setResDialogIcon(R.drawable.ic_launcher);

                ACRA.init(this, builder.build());
                AsyncFileLogger.warn("[appCrash] ThunderwordApp registered ACRA on ~PID:" + android.os.Process.myPid() + " " + Thread.currentThread());

            } catch (ACRAConfigurationException acre) {
                // A bad configuration is only logged, and startup continues without ACRA.
                Log.e("ThunderwordApp", "[appCrash] ACRAConfigurationException", acre);
            }
        } else {
            AsyncFileLogger.error("[appCrash] skipping ACRA registration");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AsyncFileLogger.setTag("Thunderword");
		AsyncFileLogger.stripPackage("[!ST:~1]ThunderwordApplication startup on ~PID:" +android.os.Process.myPid() + " " + Thread.currentThread());

		// These must be set before anything reads EchoState. launchStory uses currentEntry.packageName as
		// its target package, which is this app.
		AppGlobals.versionCode = 250;
		AppGlobals.packageName = "com.selrino.thunderword.experimental";
		EchoState.label = "com.selrino.thunderword.experimental";
		EchoState.enabled = true;

		EchoState.currentEntry = new StoryInfo();
		EchoState.currentEntry.packageName = "com.selrino.thunderword.experimental";
		WebServerConfig.customName = "com.selrino.thunderword.experimental";

		SessionState.currentStory = new com.selrino.session.model.StoryInfo();
		SessionState.currentStory.title = "com.selrino.thunderword.experimental";

		// pick the storage profile name from the application id
		switch ( "com.selrino.thunderword.experimental" ) {
			// The switch is on a constant string, so the experimental case is the one taken,
			// giving the profileName "experimental".
			case "com.selrino.thunderword":
				Paths.profileName = "standard";
				break;
			case "com.selrino.thunderword.test":
				Paths.profileName = "test";
				break;
			case "com.selrino.thunderword.experimental":
				Paths.profileName = "experimental";
				break;
			case "com.selrino.thunderword.oddball":
				Paths.profileName = "oddball";
				break;
			default:
				break;
		}
		// With the profileName experimental, profileDir is dataRoot followed by "experimental/",
		// and blorbDir appends "blorbA" to that.
		Paths.profileDir = Paths.dataRoot + Paths.profileName + "/";
		Paths.blorbDir = Paths.profileDir + "blorbA";

        // Registering here is what lets the two @Subscribe crash handlers below receive events.
        EventBus.getDefault().register(this);

        if ( acraEnabled ) {
            // In ACRA's separate sender process, onCreate stops here and skips the log level
            // change, the engine start and the memory record.
            if (ACRA.isACRASenderServiceProcess()) {
                return;
            }
        } else {
			FirebaseApp.initializeApp(this);
			FirebaseCrash.log("[FBLOG] ThunderwordApplication just did FirebaseApp.initializeApp");
            AsyncFileLogger.warn("[appCrash] ThunderwordApplication just did FirebaseApp.initializeApp");

			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
			{
				@Override
				public void uncaughtException(Thread thread, Throwable throwable)
				{
					Log.e("ThunderwordApp", "[appCrash] setDefaultUncaughtExceptionHandler uncaughtException " + thread.toString(), throwable );
					// The crash is recorded first and then reported to Firebase; the 500 ms sleep
					// comes before System.exit(2) ends the process with status 2.
					CrashStateTracker.recordCrash(getApplicationContext());
					Log.e("ThunderwordApp", "[appCrash] setDefaultUncaughtExceptionHandler uncaughtException " + "after putting in SharedPreferences");
					FirebaseCrash.report(throwable);
					ThreadSleeper.sleep(500l);
					// auto close
					System.exit(2);
				}
			});
        }

        AsyncFileLogger.warn("[!ST:~3] ThunderwordApplication, not a DEBUG BUILD, just Squelched LOGGING below WARNING");
        // From here on, the logger drops calls below warning level.
        AsyncFileLogger.setLevel(AsyncFileLogger.LogLevel.W);

        // context is self for application
        try {
            if (BuildFlags.flag) {
            }


            // Finds this process's name by matching its pid in the running-process list; the name
            // stays "????" if the list is null or has no match.
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            String currentProcName = "????";
			List<ActivityManager.RunningAppProcessInfo> runProcesses = manager.getRunningAppProcesses();
			if (runProcesses != null) {
				for (ActivityManager.RunningAppProcessInfo processInfo : runProcesses) {
					if (processInfo.pid == pid) {
						currentProcName = processInfo.processName;
						break;
					}
				}
			}
            AsyncFileLogger.stripPackage("[!ST:~4] ThunderwordApplication startup on ~PID:" +android.os.Process.myPid() + " currentProcName: " + currentProcName);

            PermissionHelper.checkStoragePermission(getApplicationContext());
            StartupTasks.runStartup(getApplicationContext());

            // Every app process runs this onCreate; in the process whose name ends with the
            // :ThunderwordEngine suffix, the auto-start check is skipped.
            if (currentProcName.endsWith(":ThunderwordEngine")) {
                AsyncFileLogger.stripPackage("[enginePrep][!ST:~7] SKIP engineStartService [auto] checking, as on :ThunderwordEngine process. ~PID:" + android.os.Process.myPid() + " currentProcName: " + currentProcName);
            } else {

                // compareAndSet(false, true) succeeds only while running is false and then flips
                // it, so only the first caller requests a start; nothing is requested when
                // auto-start is off.
                if (EngineConfig.autoStartServiceOnAppLaunch
                        && EngineState.running.compareAndSet(false, true)) {
                    AsyncFileLogger.warn("[enginePrep][!ST:~6] engineStartService [auto] autoStartServiceOnAppLaunch");
                    InterpreterEngineService.requestStart(getApplicationContext(), "ThunderwordApplication, proc " + currentProcName);
                }
            }
        } catch (Exception e) {
            // An exception from the lookup, the permission check, the startup tasks or the engine
            // start is logged, and startup carries on.
            AsyncFileLogger.logException("Exception in ThunderwordApplication", e, new Object[0]);
        }

        // record the memory in use once startup is done
        SharedState.peakMemoryBytes = java.lang.Runtime.getRuntime().totalMemory() + Debug.getNativeHeapAllocatedSize();

        AsyncFileLogger.stripPackage("[!ST:~9] ThunderwordApplication startup done with onCreate()");
    }

	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onEvent(EventAppErrorCrash event) {
		// crashReportSent is static, so this guard holds for the whole process, not just this
		// instance.
		if (crashReportSent) {
			AsyncFileLogger.error("[appCrash] EventAppErrorCrash arrived. " + Thread.currentThread() + " however, crashServerReportOnce");
			return;
		}
		crashReportSent = true;
		AsyncFileLogger.error("[appCrash] EventAppErrorCrash arrived. " + Thread.currentThread());
		// The return value of recordCrash becomes crashCount and goes at the end of the message.
		crashCount = CrashStateTracker.recordCrash( getApplicationContext() );
		AsyncFileLogger.warn("[appCrash] EventAppErrorCrash processed.");
		crashMessage = "????";
        // The CPU type is judged from the native library directory: with "/data/app/" removed, a
        // path ending in "/arm64" counts as arm64.
        if ( getApplicationInfo().nativeLibraryDir.replaceFirst("/data/app/","").endsWith("/arm64") ) {
			// Only the remote report depends on AppGlobals.crashReportingEnabled. The message is built either
			// way.
			if (AppGlobals.crashReportingEnabled) {
				FirebaseCrash.report(new RuntimeException("C Code Crashed, arm64 CPU"));
				AsyncFileLogger.warn("[appCrash] EventAppErrorCrash reported. arm64 CPU. crashCountIndex " + crashCount);
			}
			crashMessage = "Thunderword engine crashed, working on an issue with arm64 CPU. Please try launch again. \u03A9" + crashCount;
		} else {
			if (AppGlobals.crashReportingEnabled) {
				FirebaseCrash.report(new RuntimeException("C Code Crashed"));
				AsyncFileLogger.warn("[appCrash] EventAppErrorCrash reported. crashCountIndex " + crashCount);
			}
			crashMessage = "Thunderword engine crashed, unknown cause. Please try launch again. \u03A9" + crashCount;
		}

        // Posted last, after crashMessage is set, so subscribers reacting to it run once the
        // message is ready.
        EventBus.getDefault().post(new EngineEvent(10));

        AsyncFileLogger.warn("[appCrash] EventAppErrorCrash method end.");
    }

	/**
	 * MAIN delivers this event on the UI thread, where the toast below is shown.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EventAppErrorFinalReport event) {
		// Shows the message built by the crash handler, or "????" if no crash event came first.
		if (finalReportSent) {
			AsyncFileLogger.error("[appCrash] EventAppErrorFinalReport arrived. " + Thread.currentThread() + " however, crashFinalReportOnce");
			return;
		}
		finalReportSent = true;
		AsyncFileLogger.stripPackage("[appCrash] EventAppErrorFinalReport method start. " + Thread.currentThread());
		showToast(getApplicationContext(), crashMessage, Toast.LENGTH_LONG);
		AsyncFileLogger.warn("[appCrash] EventAppErrorFinalReport method end.");
	}

	public static void showColdStartToast( Context context ) {
        String message;
		// All four known ids share the resource text; with the constant switch the experimental
		// case is taken, so the message is the resource text followed by 250.
		switch ( "com.selrino.thunderword.experimental" ) {
			case "com.selrino.thunderword":
			case "com.selrino.thunderword.test":
			case "com.selrino.thunderword.experimental":
			case "com.selrino.thunderword.oddball":
                message = context.getResources().getText(R.string.app_cold_start) + String.valueOf(250);
                break;
			default:
                message = "Thunderword {AAA_MISSING} cold start, v" + String.valueOf(250);
				break;
		}
		showToast(context, message, Toast.LENGTH_SHORT );
	}

	public static void showToast(Context context, String message, int length ) {
		// custom toast: launcher icon beside the message text
		LinearLayout layout = new LinearLayout(context);

		final ImageView image = new ImageView(context);
		image.setImageResource(R.drawable.ic_launcher);
		layout.addView(image);

		TextView tv = new TextView(context);
		tv.setText( message );
		// Padding is in pixels: 12 on the left and 8 on the other sides.
		tv.setPadding(12, 8, 8, 8);
		tv.setBackgroundColor(Color.WHITE);
		tv.setTextColor(Color.parseColor("#5D4037"));
		layout.addView(tv);

		// A Toast created with new and given a view through setView shows that layout instead of
		// the default text toast.
		final Toast toast = new Toast(context);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration( length );
		toast.setView(layout);
		toast.show();
	}

}
