/*
 * Follows a typed restore command from player input to the engine, through its file prompt to the
 * restore picker dialog, and back to the engine's reply. The test subscribes itself to the default
 * EventBus in a story screen's place: on StoryErrorEvent it runs StoryRestorePicker against a
 * plain activity and stores the pick in EchoState.interpreter.restoreFilePath, and the engine's
 * reply then names that file. A second test calls the picker from a worker thread with no
 * interpreter and checks the empty result and the toast it shows.
 */
package com.selrino.thunderword.userinterface;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.config.Paths;
import com.selrino.thunderword.events.StoryErrorEvent;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.interpreterengine.EngineServiceTest;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.output.RemGlkFeed;
import com.selrino.thunderword.storylaunch.StoryLauncher;
import com.selrino.thunderword.window.WindowState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J11 (and J9 with the engine stand-in): a typed "restore" reaches the engine, its file prompt opens the restore
 * picker, and the picked save goes back to the engine, which names it in its reply.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryRestorePickerTest {

    /**
     * A plain activity is enough to host the picker dialog and the toast.
     */
    private Activity activity;

    // what a story screen does on the file prompt (StoryScrollingActivity, StoryTwoWindowsActivity)
    @Subscribe
    public void onEvent(StoryErrorEvent prompt) {
        // With EventBus's default posting mode this runs on the thread that posted the prompt, so
        // the picker may be called off the UI thread.
        EchoState.interpreter.restoreFilePath = new StoryRestorePicker().pickRestoreFile(activity);
    }

    @Before
    public void setUp() {
        // Clears feed state left by other tests before a new engine conversation starts.
        RemGlkFeed.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registered after the activity exists, since the handler passes it to the picker;
        // tearDown unregisters it so later tests get no restore picks.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void typedRestoreReachesTheEngineAndItGetsThePickedSave() throws Exception {
        ServiceController<InterpreterEngineService> service = EngineServiceTest.startService();
        try {
            File story = EngineServiceTest.blorb("io_restore.gblorb", "JPEG", new byte[]{(byte) 0xFF, (byte) 0xD8, 0, 0}, false);
            // These static launch settings make postLaunchEngine start the engine on this story
            // without a screen picking it.
            PathConfig.autoStartFilePick = Integer.MAX_VALUE;
            PathConfig.defaultStoryPath = story.getPath();
            PathConfig.autoStartEngineCode = 99;
            StoryLauncher.postLaunchEngine();
            // the engine answers the RemGlk init with its first screen
            EngineServiceTest.waitFor(() -> EchoState.interpreter.inputWindow != null);
            File saves = new File(Paths.profileDir + "storyWorkingA");
            saves.mkdirs();
            // Saves left by earlier runs for the same story hash are deleted, so the dialog lists
            // only the one made next.
            for (File old : saves.listFiles()) if (old.getName().startsWith("s__" + EchoState.interpreter.storyHash)) old.delete();
            File save = new File(saves, "s__" + EchoState.interpreter.storyHash + "_attic.RemGlkSave");
            save.createNewFile();
            // A save named for another story sits in the same folder so the listing must filter by
            // this story's hash.
            new File(saves, "s__another_story_attic.RemGlkSave").createNewFile();
            final WindowState buffer = EchoState.interpreter.inputWindow;

            // The send result for the restore line must be 3.
            assertEquals(3, Registry.playerInput.send("restore\n"));
            EngineServiceTest.waitFor(() -> ShadowDialog.getLatestDialog() != null);
            ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.control_panel_dynamic0);
            List<View> rows = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                // Only children tagged with a file path count as save rows; the list's other
                // children are not saves.
                if (list.getChildAt(i).getTag(R.id.file_pick) != null) rows.add(list.getChildAt(i));
            }
            assertEquals("only this story's saves", 1, rows.size());
            assertEquals(save.getPath(), rows.get(0).getTag(R.id.file_pick));
            // Clicking the row returns its path to the handler above, which passes it on to the
            // engine.
            rows.get(0).performClick();

            // The engine's reply, with the picked path, shows the path reached the engine and not
            // only the picker.
            EngineServiceTest.waitFor(() -> buffer.builder.toString().contains("Restoring from " + save.getPath() + "."));
            assertEquals(save.getPath(), EchoState.interpreter.restoreFilePath);
            // A prompt in the buffer after the reply shows the engine went back to waiting for
            // input.
            assertTrue(buffer.builder.toString().contains(">"));
        } finally {
            EngineServiceTest.stopService(service);
        }
    }

    @Test
    public void calledOffTheUiThreadWithNoStoryItReturnsNoPickAndSaysWhy() throws Exception {
        // With no interpreter the picker has no story to list saves for and must give up.
        EchoState.interpreter = null;
        final String[] picked = new String[1];
        // The one-element array carries the result out of the lambda, since a captured local must
        // be effectively final.
        Thread caller = new Thread(() -> picked[0] = new StoryRestorePicker().pickRestoreFile(activity));
        caller.start();
        // join makes the thread's write to picked visible here before it is read.
        caller.join();
        assertEquals("", picked[0]);
        // The toast is posted to the main looper from the worker thread, so it exists only after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("StorySession is null, restore malfunction.", ShadowToast.getTextOfLatestToast());
    }
}
