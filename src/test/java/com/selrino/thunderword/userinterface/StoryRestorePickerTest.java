package com.selrino.thunderword.userinterface;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.config.Paths;
import com.selrino.thunderword.events.StoryErrorEvent;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.keys.FileRefPromptEvent;
import com.selrino.thunderword.output.RemGlkFeed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11: the engine's file prompt opens the restore picker, and the picked save goes back to the engine. */
@RunWith(RobolectricTestRunner.class)
public class StoryRestorePickerTest {

    private final LinkedBlockingQueue<String> toEngine = new LinkedBlockingQueue<>();
    private Activity activity;

    // what a story screen does on the file prompt (StoryScrollingActivity, StoryTwoWindowsActivity)
    @Subscribe
    public void onEvent(StoryErrorEvent prompt) {
        EchoState.interpreter.lastCommandText = new StoryRestorePicker().pickRestoreFile(activity);
    }

    @Subscribe
    public void onEvent(FileRefPromptEvent input) { toEngine.add(input.payload); }

    @Before
    public void setUp() {
        RemGlkFeed.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void filePromptListsThisStorysSavesAndAnswersWithThePick() throws Exception {
        File saves = new File(Paths.profileDir + "storyWorkingA");
        saves.mkdirs();
        File mine = new File(saves, "s__abc123_kitchen.RemGlkSave");
        mine.createNewFile();
        new File(saves, "s__other_attic.RemGlkSave").createNewFile();
        EchoState.interpreter.storyPath = "abc123";

        // the engine asks for a file on its own thread; the picker blocks that thread
        Thread engine = new Thread(new Runnable() {
            @Override
            public void run() {
                RemGlkFeed.feed("{\"type\":\"update\",\"gen\":4,\"specialinput\":{\"type\":\"fileref_prompt\",\"filemode\":\"read\",\"filetype\":\"save\"}}");
            }
        });
        engine.start();
        Dialog dialog = null;
        for (int i = 0; i < 500 && dialog == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull(dialog);

        ViewGroup list = dialog.findViewById(R.id.control_panel_dynamic0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getTag(R.id.file_pick) != null) rows.add(list.getChildAt(i));
        }
        assertEquals(1, rows.size());
        assertTrue(((TextView) rows.get(0)).getText().toString().contains("(kitchen)"));
        rows.get(0).performClick();
        engine.join(5000);

        assertEquals(mine.getPath(), EchoState.interpreter.lastCommandText);
        assertEquals("{\"type\":\"specialresponse\",\"gen\":4,\"response\":\"fileref_prompt\",\"value\":\"" + mine.getPath().replace("/", "\\/") + "\"}",
                toEngine.poll(5, TimeUnit.SECONDS));
    }
}
