/*
 * Drives the control panel dialogs of MainActivity under Robolectric, taps the row tagged with a
 * command code, and asserts the static state that the code changes. pick opens the panel once per
 * test instance and reuses it for later picks. await idles the main looper and polls because the
 * effects of a code arrive asynchronously. The first test starts the engine service with a story
 * so that a payload is written, and later reads it back in the payload log activity. Other tests
 * cover the scan handler message, the close receiver's bus codes, and the label tables. tearDown
 * stops the service, deletes the story file and unregisters the test from the bus.
 */
package com.selrino.thunderecho.commands;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrino.AppGlobals;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.R;
import com.selrino.thunderecho.remglkjsonkeep.KeepViewActivity;
import com.selrino.thunderword.NetworkPorts;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.config.Timing;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.interpreterengine.InterpreterState;
import com.selrino.thunderword.interpreterengine.EngineServiceTest;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.storylaunch.StoryLauncher;
import com.selrino.thunderword.userinterface.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A code picked in each of the four code dialogs runs, and the payload log shows what went to the engine. */
@RunWith(RobolectricTestRunner.class)
public class CommandCodesTest {

    private Application app;
    private ServiceController<InterpreterEngineService> service;
    /**
     * Filled by onEvent from the default bus in post order, and drained with timed polls in the
     * close-broadcast test.
     */
    private final LinkedBlockingQueue<TokenValue> posted = new LinkedBlockingQueue<>();

    @Subscribe
    public void onEvent(TokenValue codes) { posted.add(codes); }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The directory and write permission let the first test write its story under
        // /sdcard/storyGames0.
        new File("/sdcard").mkdirs();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fresh InterpreterState per test keeps the colour and grid asserts from seeing values
        // left by an earlier test.
        EchoState.interpreter = new InterpreterState();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) EngineServiceTest.stopService(service);
        // The story file is removed so each run writes it anew.
        new File("/sdcard/storyGames0/panel_log.ulx").delete();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
    }

    private Dialog panel;

    /** Opens one code dialog from the control panel and taps the row of the code. */
    private void pick(int dialogButton, int code) {
        // JUnit builds a new test instance per test, so the panel is null at the start of each
        // test and is cached after the first pick.
        if (panel == null) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // the home menu's "Control panel" item
            activity.onOptionsItemSelected(new RoboMenuItem(com.selrino.thunderword.experimental.R.id.action_dialog_command_dialog));
            panel = ShadowDialog.getLatestDialog();
        }
        // The button opens a code dialog, which becomes the latest dialog whose rows are searched
        // below.
        panel.findViewById(dialogButton).performClick();
        ViewGroup rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.control_panel_dynamic0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each row carries its code as an Integer tag; a row without the tag yields null, and
            // equals returns false for it.
            if (Integer.valueOf(code).equals(row.getTag(R.id.command_code_send))) {
                row.performClick();
                return;
            }
        }
        // Fails the test when the opened dialog has no row for the code.
        throw new AssertionError("no row for code " + code);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 50 passes of idle and 100 ms sleep, about 5 s; the final assertTrue reports a
        // condition that never became true.
        for (int i = 0; i < 50 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }

    @Test
    public void aCodeFromEachDialogRunsAndThePayloadLogShowsEnginePayloads() throws Exception {
        // the engine host, running a story: its RemGlk init payload goes to the payload log
        service = EngineServiceTest.startService();
        File story = new File("/sdcard/storyGames0/panel_log.ulx");
        Files.write(story.toPath(), "Glul".getBytes());
        // These static launch settings are read by postLaunchEngine, so they must be set before it
        // runs.
        PathConfig.autoStartFilePick = Integer.MAX_VALUE;
        PathConfig.defaultStoryPath = story.getPath();
        PathConfig.autoStartEngineCode = 99;
        StoryLauncher.postLaunchEngine();
        // Payloads can be sent only after the run state reaches 2.
        EngineServiceTest.waitFor(() -> StateHolder.runState.state == 2);
        // This payload is the one the log activity is expected to list at the end of the test.
        assertTrue(EngineState.engineInterface.sendPayload("{\"type\":\"line\", \"gen\":1, \"value\":\"open mailbox\"}", 0));

        // a setting, from the command codes dialog
        pick(R.id.engine_panel_settings, 8002);
        // Code 8002 is seen to set the recent-stories count to 25.
        await(() -> Timing.recentStoriesCount == 25);
        // a macro of actions, from useful set A: background, back colour and text colour for night mode
        pick(R.id.engine_panel_useful_a, 80003);
        // The text colour code is awaited as the signal that the macro has finished; the other
        // macro results are then checked without waiting.
        await(() -> EchoState.interpreter.textColorCode == 7102);
        assertEquals(12001, NetworkPorts.activityBackgroundColorCode);
        // 0xFF000000 and 0xFFFFFFFF are opaque black and opaque white in ARGB.
        assertEquals(0xFF000000, EchoState.interpreter.backgroundColor);
        assertEquals(0xFFFFFFFF, EchoState.interpreter.textColor);
        // a grid preset, from visual set A
        pick(R.id.engine_panel_useful_visual_a, 6150);
        await(() -> EchoState.interpreter.columns == 60);
        assertEquals(20, EchoState.interpreter.rows);
        // The screen width is 9 per column times 60 columns, which is 540.
        assertEquals(9 * 60, EchoState.interpreter.screenWidth);
        // the silent-launch setting, from the Text Fiction set
        pick(R.id.engine_panel_useful_visual_textfiction, 5601);
        await(() -> EchoState.primaryFlags.silent);

        // an activity: the RemGlk payload log, which lists what was written to the engine
        pick(R.id.engine_panel_settings, 98200);
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(KeepViewActivity.class.getName(), started.getComponent().getClassName());
        // The log activity is built from the same intent the panel started.
        KeepViewActivity log = Robolectric.buildActivity(KeepViewActivity.class, started).setup().get();
        String shown = ((TextView) log.findViewById(com.selrino.apphelpersa.R.id.LogView_logOutput0)).getText().toString();
        assertTrue(shown, shown.contains("{\"type\":\"line\"\u2611 \"gen\":1\u2611 \"value\":\"open mailbox\"}"));
    }

    @Test
    public void theCodeAfterTheDownloadScreenAsksTheScanThreadForTheStarterList() throws Exception {
        service = EngineServiceTest.startService();
        final LinkedBlockingQueue<Integer> scanMessages = new LinkedBlockingQueue<>();
        // The handler runs on the main looper, so its messages are recorded only when await idles
        // that looper.
        AppGlobals.scanHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) { scanMessages.add(msg.what); }
        };
        pick(R.id.engine_panel_settings, 98101);
        await(() -> !scanMessages.isEmpty());
        // Code 98101 reaches the scan handler as a message with what equal to 2.
        assertEquals(Integer.valueOf(2), scanMessages.poll());
    }

    @Test
    public void theCloseBroadcastBecomesTheUnloadOrTeardownCode() throws Exception {
        EventBus.getDefault().register(this);
        EngineCloseReceiver receiver = new EngineCloseReceiver();
        receiver.onReceive(app, new Intent("interactivefiction.enginemeta.close"));
        // The same close action with the xyzzy extra yields 4010 instead of the 4000 that the
        // plain intent yields.
        receiver.onReceive(app, new Intent("interactivefiction.enginemeta.close").putExtra("xyzzy", "Joyce"));
        // Polls take the codes in receive order, each with a 5 s limit; a missing event makes poll
        // return null and fail.
        assertArrayEquals(new int[]{4000}, posted.poll(5, TimeUnit.SECONDS).values);
        assertArrayEquals(new int[]{4010}, posted.poll(5, TimeUnit.SECONDS).values);
    }

    @Test
    public void everyCodeOfTheFourTablesHasItsLabel() {
        int[][] codes = {CommandCodes.commandIds, CommandCodes.usefulCodesA, CommandCodes.usefulVisualCodesA, CommandCodes.textFictionCodes};
        int[][] labels = {CommandCodes.commandLabels, CommandCodes.usefulLabelsA, CommandCodes.usefulVisualLabelsA, CommandCodes.textFictionLabels};
        for (int t = 0; t < codes.length; t++) {
            // Each code table needs a label of the same length, and every label id must resolve to
            // text.
            assertEquals(codes[t].length, labels[t].length);
            for (int label : labels[t]) {
                assertNotNull(app.getText(label));
            }
        }
        // Index 1 of useful set A holds the night-mode colour macro label.
        assertEquals("Macro code set, color override night mode a on", app.getString(CommandCodes.usefulLabelsA[1]));
    }
}
