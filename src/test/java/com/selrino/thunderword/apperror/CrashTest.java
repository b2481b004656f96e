/*
 * Exercises crash bookkeeping across restarts: CrashStateTracker.recordCrash counts crashes in the
 * app_crash preferences, MainActivity shows that count on the next launch, and clearing crash
 * state from the command dialog hides the notice again. Other tests check that crashes recorded
 * under an older versionCode reset the count and drop the count line, and that the application's
 * EventBus handlers record a native engine crash once and toast its message. A last test checks
 * that the ACRA sender factory yields a LogReportSender that records a crash too. Tests that
 * change AppGlobals.versionCode rely on tearDown putting it back to 250, the value the notice text
 * expects.
 */
package com.selrino.thunderword.apperror;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrino.AppConsole;
import com.selrino.AppGlobals;
import com.selrino.thunderword.ThunderwordApplication;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.userinterface.MainActivity;

import org.acra.ReportingInteractionMode;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.ReportSender;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: crash record, the notice on the next start, clear crash state, native crash events, the ACRA sender. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The storage folder and the write permission are set up before any activity starts, so
        // code that writes under /sdcard can run under Robolectric.
        new File("/sdcard").mkdirs();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // versionCode is static, so a test that lowers it would otherwise leave later tests
        // comparing against the wrong version.
        AppGlobals.versionCode = 250;
    }

    private SharedPreferences crashPrefs() {
        // Mode 0 is Context.MODE_PRIVATE; this file holds the crash count and flags that the
        // assertions read.
        return app.getSharedPreferences("app_crash", 0);
    }

    private MainActivity home() {
        // setup() runs create, start and resume, and idling the main looper then runs work the
        // activity posted before the caller reads its views.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void recordedCrashShowsTheNoticeOnNextStartAndClearCrashStateRemovesIt() {
        // Only the prefix of the handler's class name is checked, so any class nested in
        // ThunderwordApplication, an anonymous one included, passes.
        assertTrue("the app start installs the crash handler",
                Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(ThunderwordApplication.class.getName()));
        // what the handler records before it ends the process
        assertEquals(1, CrashStateTracker.recordCrash(app));
        // Each call returns the running count, 1 and then 2, which the notice later reports.
        assertEquals(2, CrashStateTracker.recordCrash(app));

        MainActivity activity = home();
        TextView notice = (TextView) activity.findViewById(R.id.mainpage_crashInfo0);
        assertTrue(notice.isShown());
        String text = notice.getText().toString();
        assertTrue(text, text.startsWith("Previous Thunderword app failure detected. VERSION_CODE 250"));
        assertTrue(text, text.contains("Count of app failures: 2"));
        // Showing the notice clears error_new_flag, and the default of true in this read means a
        // missing key would fail, so the key must be present and false.
        assertFalse(crashPrefs().getBoolean("error_new_flag", true));

        // Opens the command dialog from the options menu; performClick on app_zero_errors must
        // return true, meaning a listener ran, and a newly built home screen must then hide the
        // notice.
        activity.onOptionsItemSelected(AppConsole.optionsMenu(activity).findItem(R.id.action_dialog_command_dialog));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.app_zero_errors).performClick());
        assertFalse(home().findViewById(R.id.mainpage_crashInfo0).isShown());
    }

    @Test
    public void aNewerVersionShowsTheNoticeOnceAndTheCountRestarts() {
        // Two crashes are recorded under version 249, then the version moves to 250 before the
        // notice is shown, as after an update.
        AppGlobals.versionCode = 249;
        CrashStateTracker.recordCrash(app);
        CrashStateTracker.recordCrash(app);
        AppGlobals.versionCode = 250;
        TextView notice = new TextView(app);
        notice.setVisibility(View.GONE);
        CrashStateTracker.showCrashNotice(notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // With the version changed the notice still becomes visible but has no count line,
        // crashed_previously is cleared, and the next recordCrash starts again at 1.
        assertFalse(notice.getText().toString().contains("Count"));
        assertFalse(crashPrefs().getBoolean("crashed_previously", true));
        assertEquals(1, CrashStateTracker.recordCrash(app));
    }

    @Test
    public void nativeEngineCrashIsRecordedOnceAndItsMessageToasted() {
        ThunderwordApplication application = (ThunderwordApplication) app;
        // The message toasted below must contain arm64, the last folder of this path.
        app.getApplicationInfo().nativeLibraryDir = "/data/app/com.selrino.thunderword.experimental-1/lib/arm64";
        assertTrue(EventBus.getDefault().isRegistered(application));
        // Both flags are static and are reset here so a report from an earlier test cannot
        // suppress this one; posting the crash event twice must still leave crash_count at 1.
        ThunderwordApplication.crashReportSent = false;
        ThunderwordApplication.finalReportSent = false;
        application.onEvent(new EventAppErrorCrash());
        application.onEvent(new EventAppErrorCrash());
        assertEquals(1, crashPrefs().getInt("crash_count", 0));

        application.onEvent(new EventAppErrorFinalReport());
        // The toast's custom view is a LinearLayout whose second child holds the message, which
        // must end with a Greek capital omega followed by the digit 1.
        LinearLayout toast = (LinearLayout) ShadowToast.getLatestToast().getView();
        String message = ((TextView) toast.getChildAt(1)).getText().toString();
        assertTrue(message, message.startsWith("Thunderword engine crashed, working on an issue with arm64 CPU."));
        assertTrue(message, message.endsWith("\u03A91"));
    }

    @Test
    public void theAcraSenderFactoryRecordsTheCrashAndHandsOnTheLogSender() throws Exception {
        // ACRA 4.9.2's init itself needs a hidden class that API 30+ no longer has, so the
        // configuration is built as attachBaseContext builds it and its sender factory is run.
        ACRAConfiguration config = new ConfigurationBuilder(app)
                .setReportSenderFactoryClasses(SelriNoErrorSenderFactory.class)
                .setReportingInteractionMode(ReportingInteractionMode.DIALOG)
                .setResDialogText(R.string.appcrash_dialog_text).build();
        // Takes the one factory class configured above, instantiates it by reflection and asks it
        // for a sender for this app and configuration.
        ReportSender sender = config.reportSenderFactoryClasses().iterator().next().newInstance().create(app, config);
        assertTrue(sender instanceof LogReportSender);
        // An empty CrashReportData is enough: sending it records one crash in the preferences.
        sender.send(app, new CrashReportData());
        assertEquals(1, crashPrefs().getInt("crash_count", 0));
    }
}
