/*
 * Checks, under Robolectric, how ActionDispatcher turns numeric command codes into static settings
 * and EventBus posts, what preset codes return, and how WindowSizer layout presets size the
 * interpreter grid. In setUp the test registers itself on the default EventBus, so its two onEvent
 * handlers collect SaveEvent and Flag posts into events in the order they were posted. The
 * assertions on events.get(0) and events.get(2) depend on that order. A new InterpreterState is
 * put into EchoState.interpreter before each test, so interpreter fields written by one test are
 * replaced before the next.
 */
package com.selrino.thunderword.actions;

import android.app.Application;

import com.selrino.prefs.Flag;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.NetworkPorts;
import com.selrino.thunderword.config.RenderOptions;
import com.selrino.thunderword.config.Timing;
import com.selrino.thunderword.config.WindowSizer;
import com.selrino.thunderword.events.SaveEvent;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.interpreterengine.InterpreterState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The dispatch rules that the command codes rest on: a code to its setting and event, presets, unknown codes, grids. */
@RunWith(RobolectricTestRunner.class)
public class ActionDispatcherTest {

    private Application app;
    /**
     * Both handlers append here on the posting thread, so indices count SaveEvent and Flag posts
     * together in the order they were posted.
     */
    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onEvent(SaveEvent e) { events.add(e); }

    @Subscribe
    public void onEvent(Flag e) { events.add(e); }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EchoState.interpreter = new InterpreterState();
        // Registration must come before any dispatch, or the posts from the first codes would be
        // missed and the index checks would shift.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this instance from collecting posts made during later tests.
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void aCodeSetsItsSettingAndPostsItsEvent() {
        // Zeroed first because the field is static and may hold a value from an earlier test;
        // after codes 5302 and 5303 it must read 5, and the first post collected must be a
        // SaveEvent.
        NetworkPorts.inputBoxes = 0;
        ActionDispatcher.dispatch(5302, app);
        ActionDispatcher.dispatch(5303, app);
        assertEquals(5, NetworkPorts.inputBoxes);
        assertTrue(events.get(0) instanceof SaveEvent);
        ActionDispatcher.dispatch(8012, app);
        // 2L * 60 * 60 * 1000 is two hours in milliseconds, 7,200,000; the Flag checked next is
        // the third post collected.
        assertEquals(2L * 60 * 60 * 1000, Timing.recentStoriesMaxAgeMillis);
        assertTrue(events.get(2) instanceof Flag);
        // the default story screen of the next launch, and the colour override that the text chunks read
        ActionDispatcher.dispatch(5404, app);
        assertEquals(4, EchoState.primaryFlags.activityCode);
        ActionDispatcher.dispatch(7003, app);
        // Code 7003 keeps the code itself in backgroundColorCode while backgroundColor stays 0, so
        // the code and the colour value are held in separate fields.
        assertEquals(7003, EchoState.interpreter.backgroundColorCode);
        assertEquals(0, EchoState.interpreter.backgroundColor);
        ActionDispatcher.dispatch(1102, app);
        assertEquals(Integer.valueOf(150), EchoState.interpreter.timerOverride);
    }

    @Test
    public void presetsReturnTheirCodesAndUnknownCodesDoNothing() {
        // A preset returns the codes it expands to, in order: 82000 gives three and 80006 gives
        // two.
        assertArrayEquals(new int[]{3010, 89000, 3000}, ActionDispatcher.dispatch(82000, app));
        assertArrayEquals(new int[]{5300, 5302}, ActionDispatcher.dispatch(80006, app));
        int before = EchoState.interpreter.backgroundColorCode;
        // An unknown code returns an empty array, not null, leaves the colour code as it was and
        // posts nothing, which the empty events list confirms.
        assertEquals(0, ActionDispatcher.dispatch(12345, app).length);
        assertEquals(before, EchoState.interpreter.backgroundColorCode);
        assertTrue(events.isEmpty());
        // the engine host takes the codes it handles first and hands the rest to the dispatcher
        InterpreterEngineService service = Robolectric.buildService(InterpreterEngineService.class).get();
        // 80003 returns three codes, while 6121 returns an empty array yet still sets a 132-column
        // grid with screenHeight 18 * 28 = 504.
        assertArrayEquals(new int[]{12001, 7001, 7102}, service.executeCommand(80003));
        assertEquals(0, service.executeCommand(6121).length);
        assertEquals(132, EchoState.interpreter.columns);
        assertEquals(18 * 28, EchoState.interpreter.screenHeight);
    }

    @Test
    public void layoutPresetsSizeTheGrid() {
        // Preset 6 turns trimLeading on, so the check after preset 2 shows that preset 2 turns it
        // off again rather than leaving it set.
        WindowSizer.applyLayoutPreset(6);
        assertTrue(RenderOptions.trimLeading);
        WindowSizer.applyLayoutPreset(2);
        // Preset 2 gives 80 by 25 cells on a 720-wide screen with trimLeading and smoothScroll
        // off.
        assertEquals(80, EchoState.interpreter.columns);
        assertEquals(25, EchoState.interpreter.rows);
        assertEquals(720, EchoState.interpreter.screenWidth);
        assertFalse(RenderOptions.trimLeading);
        assertFalse(RenderOptions.smoothScroll);
        // a mode outside 0-6 is only recorded
        WindowSizer.applyLayoutPreset(9);
        // Mode 9 is stored in screenMode, while columns keeps the 80 from preset 2, so the grid is
        // not resized.
        assertEquals(9, EchoState.interpreter.screenMode);
        assertEquals(80, EchoState.interpreter.columns);
    }
}
