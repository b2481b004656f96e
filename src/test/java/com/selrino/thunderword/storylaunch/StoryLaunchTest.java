/*
 * Drives the story launch chain end to end under Robolectric, from a launch request or bus event
 * through to a running engine. Each test starts the engine service, triggers a launch, then
 * follows the started story screen intent and the shared run state until the expected state and
 * story path appear. The helpers run in a fixed order: pick sends the launch broadcast and drains
 * the main looper, nextStoryScreen takes the resulting screen intent, and storyScreenStarts builds
 * that screen and waits for the engine's first reply. Tests share static state
 * (StateHolder.runState, PathConfig, EngineState.nativeEngine and the default EventBus), so setUp
 * and tearDown reset what each test depends on.
 */
package com.selrino.thunderword.storylaunch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.launch.LaunchBroadcasts;
import com.selrino.thunderecho.launch.LaunchRequest;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.a.IndexHolder;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.enginestate.SettingChangedEvent;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.interpreterengine.EngineServiceTest;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.interpreterengine.NativeEngineHolder;
import com.selrino.thunderword.keys.RemGlkScreenEvent;
import com.selrino.thunderword.state.TimedLabel;
import com.selrino.thunderword.userinterface.StoryScrollingActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import static com.selrino.thunderword.interpreterengine.EngineServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A story picked in the launch dialog reaches a running engine through the launch chain. */
@RunWith(RobolectricTestRunner.class)
public class StoryLaunchTest {

    private Application app;
    /**
     * Started fresh in setUp and stopped in tearDown, so one test's engine never carries into the
     * next.
     */
    private ServiceController<InterpreterEngineService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Starting the service can itself queue activity starts, which is why the queue is cleared
        // after it.
        service = EngineServiceTest.startService();
        // The selected index is static, so a value left by an earlier test would otherwise leak
        // into this one.
        PathConfig.selectedIndex = -1;
        // Drops starts queued before the test so nextStoryScreen only returns intents caused by
        // the test's own actions.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() throws Exception {
        EngineServiceTest.stopService(service);
    }

    private File story(String name) throws Exception {
        // The Blorb resource type is four characters, so "PNG " carries a padding space; the final
        // flag is passed through as is.
        return EngineServiceTest.blorb(name, "PNG ", EngineServiceTest.PNG, false);
    }

    /** What the launch dialog does for a picked story, then the story screen's start. */
    private Intent pick(File story, int activityCode) {
        // Activity code -1 is what the headless test passes, and there no story screen intent
        // follows.
        LaunchRequest request = new LaunchRequest();
        request.storyFile = story;
        request.activityCode = activityCode;
        // Cleared again because a test may call pick twice, and an unread intent from the first
        // launch would otherwise be returned.
        shadowOf(app).clearNextStartedActivities();
        LaunchBroadcasts.launchStory(app, request);
        // The broadcast and the work it posts run only when the paused main looper is idled;
        // without this nextStoryScreen would find nothing yet.
        shadowOf(Looper.getMainLooper()).idle();
        // Null here means the chain started no explicit screen, which tests use for a stop-first
        // launch, a headless launch and a missing file.
        return nextStoryScreen();
    }

    /** The next story screen started, passing over what a story screen itself starts. */
    private Intent nextStoryScreen() {
        Intent intent;
        // Intents with no component are skipped; the loop ends on the first explicit intent, or on
        // null once the queue is empty.
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    private StoryScrollingActivity storyScreenStarts(Intent intent) throws Exception {
        // setup() runs create, start and resume, so the screen is live and registered before the
        // waits below.
        StoryScrollingActivity screen = Robolectric.buildActivity(StoryScrollingActivity.class, intent).setup().get();
        // waitFor polls until the condition holds; here it holds once the engine service has moved
        // the shared run state to 2.
        waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 2; } });
        // the screen's metrics go to the engine, which answers with its first update
        final NativeEngineHolder engine = EngineState.nativeEngine;
        // Snapshotting the count makes the next wait see only messages sent after the screen
        // event, not the engine's earlier ones.
        final int before = engine.messageCount;
        EventBus.getDefault().post(new RemGlkScreenEvent());
        waitFor(new Callable<Boolean>() { public Boolean call() { return engine.messageCount > before; } });
        return screen;
    }

    /** The relaunched engine takes the screen's metrics and opens the story, then answers a typed line. */
    private static void opensAndAnswersALine(final NativeEngineHolder engine, final int before) throws Exception {
        // The first wait covers the open after a relaunch; only then is the count snapshotted, so
        // the line's reply is counted separately.
        waitFor(new Callable<Boolean>() { public Boolean call() { return engine.messageCount > before; } });
        final int opened = engine.messageCount;
        // The trailing newline ends the typed line so the engine receives a complete input.
        EventBus.getDefault().post(new TimedLabel("up\n", 1));
        waitFor(new Callable<Boolean>() { public Boolean call() { return engine.messageCount > opened; } });
    }

    @Test
    public void pickedStoryOpensItsStoryScreenAndRunsInTheEngine() throws Exception {
        File first = story("launch_first.gblorb");
        Intent intent = pick(first, 2);
        assertEquals(StoryScrollingActivity.class.getName(), intent.getComponent().getClassName());
        // getIntExtra's default of 0 would show the extra missing; the chain sets it to 1 even
        // though activity code 2 was passed.
        assertEquals(1, intent.getIntExtra("launchCode", 0));
        storyScreenStarts(intent);
        assertEquals(first.getPath(), StateHolder.runState.storyFilePath);

        // the same intent delivered again acts once: the running engine is left alone
        EventBus.getDefault().post(new EventActivityStart(intent, null));
        assertEquals(2, StateHolder.runState.state);
        // With the engine already running, prepareEngine answers 1, which the message ties to the
        // screen showing its overlay.
        assertEquals("a running engine asks the screen for its overlay", 1, StoryLauncher.prepareEngine(-1, 1, app));
    }

    @Test
    public void launchingAnotherStoryStopsTheRunningOneThenRunsIt() throws Exception {
        storyScreenStarts(pick(story("launch_first.gblorb"), 2));
        final File second = story("launch_second.gblorb");
        // No screen intent comes from this pick because the running story must stop before the
        // second can start.
        assertNull("the running story is stopped first", pick(second, 2));
        waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 3; } });
        // The real sleep gives the service's own threads wall time, since idleFor below only
        // advances the main looper's clock.
        Thread.sleep(200);
        // Advancing 1300 ms runs tasks posted with delays up to that long; the next screen intent
        // is expected to exist afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        Intent intent = nextStoryScreen();
        assertNotNull(intent);
        storyScreenStarts(intent);
        assertEquals(second.getPath(), StateHolder.runState.storyFilePath);
    }

    @Test
    public void storyScreenOpenedWhileOneRunsAsksAndEndCurrentRunsTheNewStory() throws Exception {
        storyScreenStarts(pick(story("launch_first.gblorb"), 2));
        File second = story("launch_second.gblorb");
        // The request arrives while the first story still runs, so the new screen must ask rather
        // than stop it.
        StoryLauncher.requestLaunch(app, second.getPath());
        Activity screen = Robolectric.buildActivity(StoryScrollingActivity.class, nextStoryScreen()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The visible overlay is how the screen asks the user what to do with the running story.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.verybottom_layoutOverlay0).getVisibility());
        assertEquals("the running story is left alone", 2, StateHolder.runState.state);

        screen.findViewById(R.id.verybottom_haltStoryEndCurrentButton0).performClick();
        // State is already 2 here, so waiting for 3 first proves a stop happened; waiting for 2
        // alone would pass at once.
        waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 3; } });
        waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 2; } });
        assertEquals(second.getPath(), StateHolder.runState.storyFilePath);
    }

    @Test
    public void restartStoryFromTheExitOverlayRunsTheSameStoryAgainAndItAnswersALine() throws Exception {
        File first = story("launch_first.gblorb");
        StoryScrollingActivity screen = storyScreenStarts(pick(first, 2));
        final NativeEngineHolder engine = EngineState.nativeEngine;
        // Ending the engine directly sets up the exit state that the Restart story button appears
        // in.
        engine.shutdownEngine();
        waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 3; } });
        // Taken after the stop so opensAndAnswersALine waits only for messages from the relaunched
        // engine.
        final int before = engine.messageCount;
        // what the exit overlay's Restart story button posts, to this screen only (earlier tests' screens still run)
        screen.onEventMainThread(new IndexHolder(102));
        waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 2; } });
        assertEquals(first.getPath(), StateHolder.runState.storyFilePath);
        opensAndAnswersALine(engine, before);
    }

    @Test
    public void dataFilePresetRelaunchesTheStoryTheListNamesAtItsIndexAndItAnswersALine() throws Exception {
        // The list entry at index 93 names the preset file; the test only needs a readable story
        // at that path.
        final File preset = new File("/sdcard/" + StoryFileList.entries[93]);
        // made records whether this test created the file, so the finally block deletes only a
        // file the test made.
        boolean made = !preset.exists();
        if (made) story(preset.getName());
        try {
            StoryScrollingActivity screen = storyScreenStarts(pick(story("launch_first.gblorb"), 2));
            final NativeEngineHolder engine = EngineState.nativeEngine;
            final int before = engine.messageCount;
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_change_datafile1));
            // Both conditions are needed because state is already 2 from the first story; only the
            // path changing shows the preset was relaunched.
            waitFor(new Callable<Boolean>() { public Boolean call() {
                return StateHolder.runState.state == 2 && preset.getPath().equals(StateHolder.runState.storyFilePath); } });
            opensAndAnswersALine(engine, before);
        } finally {
            if (made) preset.delete();
        }
    }

    @Test
    public void stopThenLaunchWithNoStoryRunningLaunchesAtOnceAndOnlyOnce() throws Exception {
        // With no story running, this single event must start the screen at once instead of
        // leaving a deferred launch behind.
        EventBus.getDefault().post(new SettingChangedEvent(2, 1, 0, story("launch_first.gblorb")));
        assertNotNull(nextStoryScreen());
        // A non-null field would mean a second launch is still queued for when a story ends,
        // giving two launches instead of one.
        assertNull("no launch is left for when a story ends", service.get().autoLaunchStoryFile);
    }

    @Test
    public void headlessLaunchRunsTheStoryWithoutAStoryScreen() throws Exception {
        // The finally block puts back 1 even if an assertion fails, so later tests in the process
        // see it.
        PathConfig.scanLevel = 0;
        try {
            // Activity code -1 asks for a launch with no screen, so pick must return null while
            // the engine still starts.
            assertNull(pick(story("launch_first.gblorb"), -1));
            waitFor(new Callable<Boolean>() { public Boolean call() { return StateHolder.runState.state == 2; } });
            assertEquals(1, EchoState.interpreter.headless);
        } finally {
            PathConfig.scanLevel = 1;
        }
    }

    @Test
    public void missingStoryFileGivesTheNotFoundMessage() {
        // A missing file must stop the chain early: no screen intent, the not-found toast, and a
        // run state still at 0.
        assertNull(pick(new File("/sdcard/storyGames0/no_such_story.gblorb"), 2));
        assertEquals(app.getText(R.string.story_outsideapp_notfound).toString(), ShadowToast.getTextOfLatestToast());
        assertEquals(0, StateHolder.runState.state);
    }
}
