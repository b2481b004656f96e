/*
 * Opens the control panel from MainActivity's home menu under Robolectric, then checks the status
 * texts and the effects of its buttons. setUp resets the static flags the panel reads and
 * registers an uncreated engine service on the default bus, so command codes that the panel's
 * broadcasts turn into run in that service. Clicks are followed by a main-looper idle.
 * lastBroadcast finds the newest broadcast with a given action. The second test checks the status
 * shown without a story, the engine buttons shown for a Z-machine code, and closing the dialogs by
 * a bus event.
 */
package com.selrino.thunderecho.dialog;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.R;
import com.selrino.thunderecho.launch.LaunchRequest;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.config.RenderOptions;
import com.selrino.thunderword.config.TimerFlags;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.interpreterengine.InterpreterState;
import com.selrino.thunderword.userinterface.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The control panel opens from the home menu with the engine status, and its buttons act. */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {

    private Application app;
    private InterpreterEngineService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new File("/sdcard").mkdirs();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EchoState.interpreter = new InterpreterState();
        // Clearing pendingFlags and the timer flag keeps one test's launch request and timer state
        // out of the other's.
        EchoState.pendingFlags = null;
        TimerFlags.timerDisabled = false;
        // the engine host, which runs the command codes that the panel's broadcasts turn into
        service = Robolectric.buildService(InterpreterEngineService.class).get();
        EventBus.getDefault().register(service);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(service);
    }

    static Dialog openPanel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the home menu's "Control panel" item
        activity.onOptionsItemSelected(new RoboMenuItem(com.selrino.thunderword.experimental.R.id.action_dialog_command_dialog));
        Dialog panel = ShadowDialog.getLatestDialog();
        // Fails early if the menu item did not show the dialog.
        assertTrue(panel.isShowing());
        return panel;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Searches from the newest broadcast backwards, so a repeated action returns its latest
        // intent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    @Test
    public void panelFromHomeMenuShowsRunningStoryAndItsButtonsAct() throws Exception {
        EchoState.interpreter.storyInfo = EchoState.currentEntry;
        EchoState.interpreter.storyTitle = "Tiny Tale";
        EchoState.interpreter.storyFilePath = "/sdcard/storyGames0/tiny.z5";
        LaunchRequest running = new LaunchRequest();
        running.dataPick = "0123456789abcdef0123";
        EchoState.pendingFlags = running;
        // A stored crash flag gives the zero-errors button something to clear.
        app.getSharedPreferences("app_crash", 0).edit().putBoolean("crashed", true).commit();

        Dialog panel = openPanel();
        assertEquals("Engine provider: selrino.thunderword.experimental", text(panel, R.id.engine_provider_info0));
        assertTrue(text(panel, R.id.engine_provider_info1).endsWith("RemGlk story title: 'Tiny Tale'"));
        assertTrue(text(panel, R.id.engine_active_story_file0).contains("tiny.z5"));

        click(panel, R.id.app_zero_errors);
        assertTrue(app.getSharedPreferences("app_crash", 0).getAll().isEmpty());

        click(panel, R.id.engine_flip_glk_timer);
        assertTrue(TimerFlags.timerDisabled);
        // The timer info text is redrawn to show the disabled state.
        assertTrue(text(panel, R.id.engine_remglk_timerinfo).contains("TIMER_DISABLED"));

        // the engine picker sets the engine of the relaunch, which the launch receiver hands on
        click(panel, R.id.engine_launch_set_frotz);
        click(panel, R.id.engine_launch_relaunch);
        Intent relaunch = lastBroadcast("interactivefiction.engine.automatch");
        // The relaunch carries the dataPick of the pending request and the engine code 101 chosen
        // by the frotz button.
        assertEquals(running.dataPick, relaunch.getStringExtra("datapick"));
        assertEquals(101, relaunch.getIntExtra("enginecode", 0));
        // The launch receiver also stores 101 as the auto-start engine code.
        assertEquals(101, PathConfig.autoStartEngineCode);

        click(panel, R.id.engine_launch_tointernal_b);
        // The tointernal_b button sends the same automatch action with activity code 2.
        assertEquals(2, lastBroadcast("interactivefiction.engine.automatch").getIntExtra("activitycode", -1));

        // the macro set is run by the engine host: 1025 is its last code
        RenderOptions.trimMode = 0;
        click(panel, R.id.story_codes_macro_set0_on);
        // Sleeps without idling, about 5 s at most, because the macro is run by the engine host
        // rather than by the main looper; trimMode is the signal that the last code has run.
        for (int i = 0; i < 50 && RenderOptions.trimMode == 0; i++) Thread.sleep(100);
        assertEquals(1, RenderOptions.whitespaceMode);
        assertEquals(1, RenderOptions.trimMode);

        // unload reaches the engine host as code 4000, which stops the engine
        PathConfig.followLinks = true;
        click(panel, R.id.engine_launch_unload);
        // No xyzzy extra is what makes the close broadcast the unload code and not the teardown
        // code.
        assertFalse(lastBroadcast("interactivefiction.enginemeta.close").hasExtra("xyzzy"));
        // followLinks is set true beforehand so that its return to false shows that the engine
        // stop ran.
        for (int i = 0; i < 50 && PathConfig.followLinks; i++) Thread.sleep(100);
        assertFalse(PathConfig.followLinks);
    }

    @Test
    public void withoutAStoryThePanelSaysSoAndTheEngineGroupsFollowThePendingCode() {
        LaunchRequest zcode = new LaunchRequest();
        zcode.engineCode = 100;
        EchoState.pendingFlags = zcode;
        Dialog panel = openPanel();
        assertEquals("no active story running.", text(panel, R.id.engine_provider_info1));
        // a Z-machine engine hides the Glulx engine buttons
        assertFalse(panel.findViewById(R.id.engine_launch_set_glulxe).isShown());
        // The Nitfol button stays visible for engine code 100.
        assertTrue(panel.findViewById(R.id.engine_launch_set_nitfol).isShown());

        click(panel, R.id.btnBtmLeft);
        // The bottom-left button dismisses the panel.
        assertFalse(panel.isShowing());

        // a story screen going back to the menu closes every open dialog
        panel = openPanel();
        click(panel, R.id.engine_panel_settings);
        Dialog codes = ShadowDialog.getLatestDialog();
        assertTrue(codes.isShowing());
        // Both dialogs are checked right after the post, with no idle or wait between.
        EventBus.getDefault().post(new EmptyMarker());
        assertFalse(panel.isShowing());
        assertFalse(codes.isShowing());
    }
}
