/*
 * Robolectric tests of the story screens. Each test opens a screen from the intent that
 * StoryLauncher builds for an activity code, pushes RemGlk JSON updates through RemGlkFeed and
 * idles the main looper. It then looks for the drawn text, layout margins, menus and overlays in
 * the view tree. Command codes that the screens post on the default EventBus are collected by a
 * Commands subscriber, so a test can check which ones were sent. Static settings are reset in
 * setUp and tearDown, and every controller still in opened is torn down at the end; updates are
 * fed only after a screen is open, and an idle comes before any view is checked.
 */
package com.selrino.thunderword.userinterface;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.launch.LaunchBroadcasts;
import com.selrino.thunderecho.launch.LaunchRequest;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.NetworkPorts;
import com.selrino.thunderword.a.IndexHolder;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.interpreterengine.EngineEvent;
import com.selrino.thunderword.interpreterengine.EngineServiceTest;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.output.RemGlkFeed;
import com.selrino.thunderword.storylaunch.StoryLauncher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: the four story screens, their menus, the window layout and the overlays. */
@RunWith(RobolectricTestRunner.class)
public class StoryScreensTest {

    /** A grid and a buffer whose left and top differ, so swapped axes show. */
    static final String MOVED = "{\"type\":\"update\",\"gen\":2,\n"
            + "\"windows\":[{\"id\":22,\"type\":\"grid\",\"rock\":202,\"gridwidth\":40,\"gridheight\":2,\"left\":0,\"top\":0,\"width\":360,\"height\":36},\n"
            + " {\"id\":25,\"type\":\"buffer\",\"rock\":201,\"left\":20,\"top\":50,\"width\":300,\"height\":400}],\n"
            + "\"content\":[{\"id\":25,\"text\":[{\"content\":[{\"style\":\"normal\",\"text\":\"Moved on.\"}]}]}]}";

    /**
     * Subscriber for IndexHolder posts that keeps each value in arrival order, duplicates
     * included; tests only ask whether a code is present. JUnit builds a new test instance for
     * each test method, so the list starts empty in every test.
     */
    public static class Commands {
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void onEvent(IndexHolder event) {
            // EventBus's default thread mode runs this on the posting thread, so a code posted
            // from the main thread is in the list as soon as post returns.
            codes.add(event.value);
        }
    }

    private Application app;
    /**
     * Controllers still open at the end of a test. Tests that close a screen early take it out
     * with opened.remove(0), so tearDown does not destroy it a second time.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final Commands commands = new Commands();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Creates /sdcard on the machine running the tests, so the directory exists before any
        // screen opens.
        new File("/sdcard").mkdirs();
        // These values are static, so a value left by one test would carry into the next; each is
        // set to its default here and again in tearDown.
        RemGlkFeed.reset();
        Preferences.layoutMode = 0;
        Preferences.storyInterruptionPending = false;
        PathConfig.syncPaths = false;
        // The default bus is one shared instance, so this registration must be undone in tearDown,
        // or posts in later tests would also reach this old subscriber.
        EventBus.getDefault().register(commands);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(commands);
        Preferences.layoutMode = 0;
        Preferences.storyInterruptionPending = false;
        PathConfig.syncPaths = false;
        // Pause, stop and destroy follow the lifecycle order for a resumed activity.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /** Opens the screen that the app's own launcher picks for this activity code. */
    private Activity open(int activityCode) throws Exception {
        // The intent's component class decides which screen class is built, so the test follows
        // the launcher's own mapping. The first test pins that mapping: code 1 bidirectional
        // scrolling, 2 scrolling, 3 flexible, 4 two windows.
        Intent intent = StoryLauncher.createStoryIntent(app, activityCode, true, false);
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate and resume, then makes the activity visible, so
        // its views are attached and isShown can be true.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        // Runs everything queued on the main looper, so work the screen posted during startup is
        // done before the caller looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Searches depth first, a parent before its children and children in index order. Returns the
     * first TextView that is shown (it and all its ancestors visible and attached) and whose text
     * contains part, or null if there is none, so text inside a GONE overlay is never matched.
     */
    private static TextView findText(View view, String part) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(part)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The options menu, on the toolbar when the screen has one as its action bar. */
    static Menu optionsMenu(Activity screen) {
        // Takes the first Toolbar found under the decor view; without one it falls back to the
        // options menu that Robolectric recorded for the activity.
        Toolbar bar = toolbar(screen.getWindow().getDecorView());
        return bar != null ? bar.getMenu() : shadowOf(screen).getOptionsMenu();
    }

    private static Toolbar toolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        // The instanceof check sits in the loop condition, so a plain View ends the search at once
        // instead of failing the cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Toolbar found = toolbar(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The same draining step as in open, for use after each feed or click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For each code the test resets the feed, checks the screen class, its menu size and that the
     * overlay starts GONE. It then feeds the first update and expects both the room text and the
     * "West of House" line.
     */
    @Test
    public void eachStoryScreenOpensWithItsMenuAndDrawsTheEngineFrame() throws Exception {
        Class<?>[] expected = {StoryBidirectionalScrollingActivity.class, StoryScrollingActivity.class,
                StoryFlexibleActivity.class, StoryTwoWindowsActivity.class};
        // Expected item counts, indexed by code minus 1: 27 for the two scrolling screens and the
        // flexible one, 12 for the two-window screen.
        int[] menuSize = {27, 27, 27, 12};
        for (int code = 1; code <= 4; code++) {
            // Reset on each pass before the screen opens, as setUp does once per test.
            RemGlkFeed.reset();
            Activity screen = open(code);
            assertEquals(expected[code - 1], screen.getClass());
            Menu menu = optionsMenu(screen);
            assertNotNull(screen.getClass().getSimpleName(), menu);
            assertEquals(menuSize[code - 1], menu.size());
            assertEquals(View.GONE, screen.findViewById(R.id.verybottom_layoutOverlay0).getVisibility());

            RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE);
            idle();
            View root = screen.getWindow().getDecorView();
            assertNotNull(screen.getClass().getSimpleName(), findText(root, "You are standing west of a house."));
            assertNotNull(screen.getClass().getSimpleName(), findText(root, "West of House"));
            // Closes this screen before the next pass opens another, so only one story screen is
            // live at a time.
            opened.remove(0).pause().stop().destroy();
        }
    }

    @Test
    public void displayModesOneAndTenGiveTheBufferWindowANewBottomAlignedView() throws Exception {
        try {
            for (int mode : new int[]{1, 10}) {
                // The static mode is set before open. The finally block puts it back to 0 even
                // when an assertion fails, so later tests see the default.
                com.selrino.thunderword.config.DisplayMode.mode = mode;
                RemGlkFeed.reset();
                Activity screen = open(2);
                RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE);
                idle();
                TextView buffer = findText(screen.findViewById(R.id.layout_insidescroll_frame0), "west of a house");
                assertNotNull("mode " + mode, buffer);
                // The mask keeps only the vertical bits, so any horizontal gravity on the view
                // does not affect the check.
                assertEquals(android.view.Gravity.BOTTOM, buffer.getGravity() & android.view.Gravity.VERTICAL_GRAVITY_MASK);
                opened.remove(0).pause().stop().destroy();
            }
        } finally {
            com.selrino.thunderword.config.DisplayMode.mode = 0;
        }
    }

    /**
     * Feeds a graphics window to screen 1, then runs a separate arranger over that screen's views
     * and checks the size of the picture's view.
     */
    @Test
    public void plainArrangerScalesAnImageHeightByDensityLikeItsWidth() throws Exception {
        Activity screen = open(1);
        RemGlkFeed.feed("{\"type\":\"update\",\"gen\":1,\"windows\":["
                + "{\"id\":31,\"type\":\"graphics\",\"rock\":3,\"left\":0,\"top\":0,\"width\":200,\"height\":80}],\n"
                + "\"content\":[{\"id\":31,\"draw\":[{\"special\":\"image\",\"image\":2,\"url\":\"file:///sdcard/nowhere/pict-2.png\",\"x\":0,\"y\":0,\"width\":30,\"height\":12}]}]}");
        idle();
        // the arranger without the painter's layout: windows are 10 by 22 dp cells
        GlkWindowArranger arranger = new GlkWindowArranger();
        arranger.setViewIds(StoryScrollingActivity.INSIDE_FRAME_TEXT_VIEW_IDS, StoryScrollingActivity.INSIDE_FRAME_TEXT_VIEW_A_IDS);
        arranger.setContainerIds(R.id.layout_outside_scroll_frame1, R.id.insideframe_outside_scroll_cursorView,
                R.id.layout_insidescroll_frame0, R.id.insideframe_inside_scroll_cursorView);
        arranger.arrange((TextView) screen.findViewById(R.id.topStorySingleOutputTextview0),
                (TextView) screen.findViewById(R.id.output_topGlkFixedWindow0), (ViewGroup) screen.getWindow().getDecorView());
        // Reads the first picture of the interpreter's first window; the update defines only
        // graphics window 31 with one image.
        ViewGroup.LayoutParams size = EchoState.interpreter.glkWindows[0].imageViews.get(0).getLayoutParams();
        float density = screen.getResources().getDisplayMetrics().density;
        // The casts truncate: at density 1.5 the expected size is 45 by 18, from the 30 by 12 in
        // the update, so the height is scaled the same way as the width.
        assertEquals((int) (30 * density), size.width);
        assertEquals((int) (12 * density), size.height);
    }

    /**
     * Layout mode 2 is checked on codes 1 and 3. It is set before open because the screen is built
     * during open; setUp and tearDown restore 0.
     */
    @Test
    public void fullScreenModeUsesTheBarlessLayoutsAndStillDraws() throws Exception {
        Preferences.layoutMode = 2;
        Activity screen = open(1);
        assertTrue(screen.findViewById(R.id.viewImmersiveBack0).isShown());
        // Compares the full ARGB value of the root layout's background, alpha included.
        assertEquals(0xFF004000, ((ColorDrawable) screen.findViewById(R.id.rootMostLayout).getBackground()).getColor());
        RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE);
        idle();
        assertNotNull(findText(screen.findViewById(R.id.scrollingHorizontalHolder), "west of a house"));
        // The code 1 screen is closed and the feed reset before code 3 opens, as in the first
        // test.
        opened.remove(0).pause().stop().destroy();

        RemGlkFeed.reset();
        screen = open(3);
        assertNotNull(screen.findViewById(R.id.scrollingHolder));
        RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE);
        idle();
        assertNotNull("the flexible screen draws in its bar-less layout too", findText(screen.findViewById(R.id.scrollingHolder), "west of a house"));
    }

    /**
     * Runs a real launch through the engine service and builds the two-window screen from the
     * intent that the launch started.
     */
    @Test
    public void pickedStoryRunsOnTheTwoWindowScreenWhoseMenuGoesThroughTheService() throws Exception {
        // The finally block below stops this service even when an assertion fails, so no running
        // engine is left for later tests.
        ServiceController<InterpreterEngineService> service = EngineServiceTest.startService();
        try {
            LaunchRequest request = new LaunchRequest();
            request.storyFile = EngineServiceTest.blorb("screens_two.gblorb", "PNG ", EngineServiceTest.PNG, false);
            request.activityCode = 4;
            // Clears the recorded activity starts, so getNextStartedActivity below returns the one
            // this launch caused.
            shadowOf(app).clearNextStartedActivities();
            LaunchBroadcasts.launchStory(app, request);
            // Lets the launch broadcast, and whatever it posts, run before the started intent is
            // read.
            idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Robolectric only records the start, so the screen is built by hand from the recorded
            // intent.
            ActivityController<StoryTwoWindowsActivity> controller = Robolectric.buildActivity(StoryTwoWindowsActivity.class, intent).setup();
            opened.add(controller);
            final StoryTwoWindowsActivity screen = controller.get();
            // Story output appears only after the engine has loaded the file, so the test polls
            // until the main output shows the story file name.
            EngineServiceTest.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return findText(screen.findViewById(R.id.story_twowindow_mainoutput), "screens_two.gblorb") != null;
                }
            });

            // Sets non-default values first, so the assertions after the reset item prove that
            // both were cleared.
            NetworkPorts.textSizeZoom = 2f;
            NetworkPorts.textSizeZoomSet = 1;
            shadowOf(screen).clickMenuItem(R.id.action_recreate_reset);
            assertEquals(0f, NetworkPorts.textSizeZoom, 0f);
            assertEquals(0, NetworkPorts.textSizeZoomSet);
            // The menu handler must have posted code 105 on the bus.
            assertTrue("the screen is recreated", commands.codes.contains(105));
            shadowOf(screen).clickMenuItem(R.id.action_refresh);
            assertTrue(commands.codes.contains(110));

            // the story ends: the screen shows the exit overlay
            EngineState.nativeEngine.shutdownEngine();
            // Polled, because the exit reaches the screen only after the shutdown has run through
            // the engine.
            EngineServiceTest.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return screen.findViewById(R.id.verybottom_engineExitOverlay0).isShown();
                }
            });
            assertTrue(((TextView) screen.findViewById(R.id.verybottom_engineStateOverlay0)).getText().toString().contains("exited normally"));
        } finally {
            EngineServiceTest.stopService(service);
        }
    }

    /**
     * Feeds the first update twice and then MOVED, and checks where the buffer and grid views end
     * up and what text they hold.
     */
    @Test
    public void windowGeometryBecomesTheViewPositionInTheFrame() throws Exception {
        Activity screen = open(2);
        RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE);
        // the buffer is cleared and written again, as when the story restarts
        RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE);
        RemGlkFeed.feed(MOVED);
        idle();
        float density = screen.getResources().getDisplayMetrics().density;
        TextView buffer = findText(screen.findViewById(R.id.layout_insidescroll_frame0), "Moved on.");
        assertNotNull(buffer);
        // From MOVED's buffer (left 20, top 50, width 300): at density 1 the margins are 20 and 48
        // and the width is 302; at other densities the casts truncate.
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) buffer.getLayoutParams();
        // size is (glk size + border 2) x density; x from left, y from top less the border
        assertEquals((int) (302 * density), at.width);
        assertEquals((int) (20 * density), at.leftMargin);
        assertEquals((int) (48 * density), at.topMargin);
        String shown = buffer.getText().toString();
        // indexOf equals lastIndexOf only when the text occurs at most once. Two copies would give
        // different positions, and so would text kept from before the second FIRST_UPDATE cleared
        // the buffer.
        assertEquals("each redraw shows the text once, and none from before the clear", shown.indexOf("west of a house"), shown.lastIndexOf("west of a house"));
        TextView grid = screen.findViewById(R.id.insideframe_textview0);
        // MOVED sends no content for the grid, so its "West of House" comes from the earlier
        // updates and must survive the move.
        assertTrue(grid.getText().toString().contains("West of House"));
        // Grid width 360 from MOVED plus the 2 of the border gives 362 at density 1.
        assertEquals((int) (362 * density), grid.getLayoutParams().width);
    }

    @Test
    public void graphicsWindowGetsItsImageViewAndTheWindowsAfterItStillDraw() throws Exception {
        // The update puts graphics window 30 at the top and buffer window 25 below it.
        Activity screen = open(1);
        RemGlkFeed.feed("{\"type\":\"update\",\"gen\":1,\"windows\":["
                + "{\"id\":30,\"type\":\"graphics\",\"rock\":1,\"left\":0,\"top\":0,\"width\":100,\"height\":50},\n"
                + "{\"id\":25,\"type\":\"buffer\",\"rock\":2,\"left\":0,\"top\":50,\"width\":300,\"height\":400}],\n"
                + "\"content\":[{\"id\":30,\"draw\":[{\"special\":\"image\",\"image\":1,\"url\":\"file:///sdcard/nowhere/pict-1.png\",\"x\":5,\"y\":6,\"width\":20,\"height\":10}]},\n"
                + "{\"id\":25,\"text\":[{\"content\":[{\"style\":\"normal\",\"text\":\"Below the picture.\"}]}]}]}");
        idle();
        ViewGroup frame = screen.findViewById(R.id.layout_insidescroll_frame0);
        android.widget.ImageView image = null;
        // The loop keeps the last ImageView child; the update draws one picture, so there is one
        // to find.
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof android.widget.ImageView) {
                image = (android.widget.ImageView) frame.getChildAt(i);
            }
        }
        assertNotNull("the picture gets its view", image);
        float density = screen.getResources().getDisplayMetrics().density;
        // The left margin is the picture's x of 5 from the draw entry, scaled by density.
        assertEquals((int) (5 * density), ((FrameLayout.LayoutParams) image.getLayoutParams()).leftMargin);
        // The buffer, defined after the graphics window, must still draw.
        assertNotNull(findText(frame, "Below the picture."));
    }

    @Test
    public void exitOverlayShowsTheEndStateAndItsButtonsRestartOrPickNew() throws Exception {
        Activity screen = open(2);
        View overlay = screen.findViewById(R.id.verybottom_layoutOverlay0);
        TextView state = screen.findViewById(R.id.verybottom_engineStateOverlay0);

        // Event value 1 ends in a normal exit: a green overlay with the exit part shown and the
        // halt part hidden.
        EventBus.getDefault().post(new EngineEvent(1));
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(screen.findViewById(R.id.verybottom_engineExitOverlay0).isShown());
        assertFalse(screen.findViewById(R.id.verybottom_haltStory0).isShown());
        assertTrue(state.getText().toString().contains("exited normally"));
        assertEquals(0xFF00FF00, ((ColorDrawable) overlay.getBackground()).getColor());
        // Code 100 is posted when the overlay appears.
        assertTrue("focus leaves the story input", commands.codes.contains(100));

        // performClick runs the listener at once; the idle then runs whatever it posted before the
        // overlay is checked.
        screen.findViewById(R.id.verybottom_engineExitState_restart_button0).performClick();
        idle();
        assertTrue(commands.codes.contains(102));
        assertEquals("restart hides the overlay", View.GONE, overlay.getVisibility());

        // Value 2 shows an error instead: the text names ERR-A-2 and the background turns red.
        EventBus.getDefault().post(new EngineEvent(2));
        idle();
        assertTrue(state.getText().toString().startsWith("Interpreter Engine exited with ERROR ERR-A-2."));
        assertEquals(0xFFFF0000, ((ColorDrawable) overlay.getBackground()).getColor());
        screen.findViewById(R.id.verybottom_engineExitState_picknew_Button1).performClick();
        idle();
        assertTrue(commands.codes.contains(101));
        // isFinishing is true once finish() has been called, without waiting for destroy.
        assertTrue("pick new closes the story screen", screen.isFinishing());
    }

    @Test
    public void engineStartHidesTheOverlayAndAnEndChosenByTheUserSkipsItOnce() throws Exception {
        Activity screen = open(2);
        View overlay = screen.findViewById(R.id.verybottom_layoutOverlay0);
        // Value 2 shows the overlay, and value 20 must hide it again.
        EventBus.getDefault().post(new EngineEvent(2));
        idle();
        EventBus.getDefault().post(new EngineEvent(20));
        idle();
        assertEquals(View.GONE, overlay.getVisibility());

        // With syncPaths true, the next exit skips the overlay once: the flag is cleared, and only
        // the exit after that shows the overlay.
        PathConfig.syncPaths = true;
        EventBus.getDefault().post(new EngineEvent(1));
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(PathConfig.syncPaths);
        EventBus.getDefault().post(new EngineEvent(1));
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    @Test
    public void alreadyRunningOverlayEndsTheCurrentStoryOrKeepsIt() throws Exception {
        // Set before open, so the screen starts with the already-running overlay: the halt part
        // shown, the exit part hidden.
        Preferences.storyInterruptionPending = true;
        Activity screen = open(1);
        assertTrue(screen.findViewById(R.id.verybottom_haltStory0).isShown());
        assertFalse(screen.findViewById(R.id.verybottom_engineExitOverlay0).isShown());

        screen.findViewById(R.id.verybottom_haltStoryKeepRunningButton).performClick();
        idle();
        assertFalse(Preferences.storyInterruptionPending);
        assertEquals(View.GONE, screen.findViewById(R.id.verybottom_layoutOverlay0).getVisibility());
        // Keeping the story running must not post 104.
        assertFalse(commands.codes.contains(104));

        // Shows the interruption overlay again directly, because the earlier click hid it.
        OverlayView.showEngineInterruptionOverlay(screen.findViewById(R.id.verybottom_layoutOverlay0));
        screen.findViewById(R.id.verybottom_haltStoryEndCurrentButton0).performClick();
        idle();
        assertTrue("the service stops the running engine", commands.codes.contains(104));
        // syncPaths is now set, so the next exit event skips the overlay, as the test above shows.
        assertTrue("the coming exit overlay is skipped", PathConfig.syncPaths);
    }

    @Test
    public void pickActivityOverlayReopensTheStoryInAnotherScreen() throws Exception {
        Activity screen = open(2);
        shadowOf(screen).clickMenuItem(R.id.action_pick_activity);
        idle();
        assertTrue(screen.findViewById(R.id.pickActivity_overlayLayout0).isShown());
        // The overlay takes focus, and the interpreter records its id as the focused view.
        assertEquals(R.id.pickActivity_overlayLayout0, EchoState.interpreter.focusViewId);

        screen.findViewById(R.id.pickActivity_pickButton2).performClick();
        // No idle is needed: the finish and the start are both visible right after performClick.
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        // pickButton2 leads to StoryFlexibleActivity, the screen that code 3 opens in the first
        // test, and sets selectedIndex to 3.
        assertEquals(StoryFlexibleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, EchoState.selectedIndex);
    }

    @Test
    public void aKeystrokeAfterTheScreenResumesAgainIsHandledOnce() throws Exception {
        for (int code : new int[]{2, 4}) {
            RemGlkFeed.reset();
            Activity screen = open(code);
            // The last entry of opened is the controller just added; pause then resume repeats the
            // resume that setup already ran.
            opened.get(opened.size() - 1).pause().resume();
            // no story asks for input yet, so the keystroke counts as one input error
            ((TextView) screen.findViewById(R.id.engineInput0)).setText("x");
            // A count of 2 would mean the one keystroke was handled twice. The second pass also
            // expects 1, so the count does not carry over from the first screen.
            assertEquals(screen.getClass().getSimpleName(), 1, EchoState.interpreter.inputErrorCount);
        }
    }

    @Test
    public void engineMenuChoicesWithNoEngineInThisProcessLeaveTheScreenUp() throws Exception {
        // With no engine in this process, both engine menu items must run without finishing the
        // screen.
        EngineState.nativeEngine = null;
        EngineState.engineInterface = null;
        Activity screen = open(2);
        shadowOf(screen).clickMenuItem(R.id.action_abort_engine0);
        shadowOf(screen).clickMenuItem(R.id.action_prep_engine0);
        assertFalse(screen.isFinishing());
    }
}
