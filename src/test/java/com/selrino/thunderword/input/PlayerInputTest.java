/*
 * Follows player input from the text field, keys, links and direct calls on Registry.playerInput
 * to the RemGlk JSON sent to the engine. setUp resets RemGlkFeed and feeds its first update, whose
 * generation 1 and input window 25 appear in the expected JSON. It then registers the engine
 * service and this test on EventBus. The FileRefPromptEvent handler queues each outgoing payload
 * in toEngine, and the WindowEvent handler records the window id carried by each refusal, so tests
 * can check both what was sent and what was refused.
 */
package com.selrino.thunderword.input;

import android.app.Application;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.events.WindowEvent;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.keys.FileRefPromptEvent;
import com.selrino.thunderword.output.RemGlkFeed;
import com.selrino.thunderword.state.TimedLabel;
import com.selrino.thunderword.userinterface.OverlayView;
import com.selrino.thunderword.userinterface.StoryInputHandler;
import com.selrino.thunderword.window.WindowState;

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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Player input (typed lines, keys, hyperlinks) becomes RemGlk input JSON on its way to the engine. */
@RunWith(RobolectricTestRunner.class)
public class PlayerInputTest {

    /**
     * next() waits on this queue for up to five seconds, so payloads posted off the test thread
     * are still caught.
     */
    private final LinkedBlockingQueue<String> toEngine = new LinkedBlockingQueue<>();
    /**
     * Holds WindowEvent.windowId for each refusal; the tests expect negative codes here, -20 and
     * -10.
     */
    private final List<Integer> rejected = new ArrayList<>();
    private InterpreterEngineService service;
    private Application app;

    @Subscribe
    public void onEvent(FileRefPromptEvent input) { toEngine.add(input.payload); }

    @Subscribe
    public void onEvent(WindowEvent rejection) { rejected.add(rejection.windowId); }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reset before the service is built so this test starts from the first update only.
        RemGlkFeed.reset();
        // the engine host, which hands typed lines (TimedLabel) to the input handler
        service = Robolectric.buildService(InterpreterEngineService.class).get();
        // buildService(...).get() runs none of the service's lifecycle methods, so it is
        // registered by hand to receive the TimedLabel posts.
        EventBus.getDefault().register(service);
        EventBus.getDefault().register(this);
        RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(service);
    }

    private String next() throws InterruptedException {
        // Returns null when nothing arrives in five seconds, which then fails the assertEquals it
        // feeds.
        return toEngine.poll(5, TimeUnit.SECONDS);
    }

    private ClickableSpan link(WindowState window, String text) {
        // Finds the first occurrence of the text in the window's styled builder and returns the
        // first ClickableSpan over it; missing text gives index -1 and no spans, so [0] throws.
        int at = window.builder.toString().indexOf(text);
        return window.builder.getSpans(at, at + text.length(), ClickableSpan.class)[0];
    }

    @Test
    public void typedLinesAndLinksReachTheEngineAsRemGlkInput() throws Exception {
        EditText field = new EditText(app);
        // Only the first EditText is watched, and the watcher from createTextWatcher sends a line
        // once its newline is appended.
        StoryInputHandler input = new StoryInputHandler(null, field, new EditText(app), new EditText(app));
        field.addTextChangedListener(input.createTextWatcher());
        field.append("look\n");
        // The sent value leaves out the newline.
        assertEquals("{\"type\":\"line\",\"gen\":1,\"window\":25,\"value\":\"look\"}", next());
        assertEquals("the field is cleared once sent", "", field.getText().toString());

        // an empty line is sent as an empty line input
        field.append("\n");
        assertEquals("{\"type\":\"line\",\"gen\":1,\"window\":25,\"value\":\"\"}", next());

        // a meta command stays in the app
        Preferences.hideTranscriptMessage = false;
        field.append("hidetsm\n");
        assertTrue(Preferences.hideTranscriptMessage);
        assertEquals("", field.getText().toString());
        // lines the story screen's menu and scripted replies post go through the engine host
        EventBus.getDefault().post(new TimedLabel("go north\n", 1));
        assertEquals("{\"type\":\"line\",\"gen\":1,\"window\":25,\"value\":\"go north\"}", next());

        // a link goes out with the window it was clicked in
        WindowState buffer = EchoState.interpreter.glkWindows[1];
        // Window index 1 is the buffer: its west link goes out as value 3 from window 25, while
        // the [help] link in window index 0 goes out as value 9 from window 22.
        link(buffer, "west").onClick(new TextView(app));
        assertEquals("{\"type\":\"hyperlink\",\"gen\":1,\"window\":25,\"value\":3}", next());
        link(EchoState.interpreter.glkWindows[0], "[help]").onClick(new TextView(app));
        assertEquals("{\"type\":\"hyperlink\",\"gen\":1,\"window\":22,\"value\":9}", next());
    }

    @Test
    public void keysGoAsCharInputOncePerGeneration() throws Exception {
        // Generation 2 asks for a char on window 25, and each char payload carries that
        // generation.
        RemGlkFeed.feed("{\"type\":\"update\",\"gen\":2,\"input\":[{\"id\":25,\"gen\":2,\"type\":\"char\"}]}");
        EditText field = new EditText(app);
        StoryInputHandler input = new StoryInputHandler(null, field, new EditText(app), new EditText(app));
        // true means the key was taken; DPAD_LEFT goes out under the name left.
        assertTrue(input.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        assertEquals("{\"type\":\"char\",\"gen\":2,\"window\":25,\"value\":\"left\"}", next());

        // a second key before the engine's next update is refused
        input.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // A refused key is reported with window id -20, and nothing is queued for the engine.
        assertEquals(Integer.valueOf(-20), rejected.get(rejected.size() - 1));
        assertEquals(0, toEngine.size());

        RemGlkFeed.feed("{\"type\":\"update\",\"gen\":3,\"input\":[{\"id\":25,\"gen\":3,\"type\":\"char\"}]}");
        // After update 3, a direct send returns the generation it used, 3.
        assertEquals(3, Registry.playerInput.send("y"));
        assertEquals("{\"type\":\"char\",\"gen\":3,\"window\":25,\"value\":\"y\"}", next());
    }

    @Test
    public void keyCodePastTheNameTableIsLeftToTheScreen() {
        StoryInputHandler input = new StoryInputHandler(null, new EditText(app), new EditText(app), new EditText(app));
        // A key code equal to the keyNames length is one past the last index, so the handler
        // returns false instead of reading beyond the table.
        assertFalse(input.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, OverlayView.keyNames.length)));
    }

    @Test
    public void keyWithNoCharacterIsNotSentAsCharInput() {
        RemGlkFeed.feed("{\"type\":\"update\",\"gen\":2,\"input\":[{\"id\":25,\"gen\":2,\"type\":\"char\"}]}");
        // Volume up has no character, so onKeyDown returns false and leaves the key to the system,
        // and no char payload is queued.
        assertFalse(OverlayView.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(0, toEngine.size());
    }

    @Test
    public void refusedAndLocalInputNeverReachesTheEngine() {
        // classify returns 2 for localhelp, which writes the local command list to the story text,
        // 1 for menu set off, which sets menuMode to 2, and 0 for a line without a newline.
        assertEquals(2, Registry.playerInput.classify("localhelp\n"));
        assertTrue(Registry.textOutput.getStoryText().contains("Local commands"));
        assertEquals(1, Registry.playerInput.classify("menu set off\n"));
        assertEquals(2, Preferences.menuMode);
        // menuMode is static, so it is put back to 0 for later tests.
        Preferences.menuMode = 0;
        assertEquals(0, Registry.playerInput.classify("unfinished"));

        // With state 3, the state the engine tests wait for after a stop, submitting a line
        // returns -1.
        StateHolder.runState.state = 3;
        assertEquals(-1, Registry.playerInput.submitLine("look"));
        // With no input window, a hyperlink returns -10 and a refusal with -10 is posted, and
        // write returns -1; nothing reaches the engine.
        EchoState.interpreter.inputWindow = null;
        StateHolder.runState.state = 2;
        assertEquals(-10, Registry.playerInput.sendHyperlink(3, 25));
        assertEquals(-1, Registry.playerInput.write("look\n"));
        assertEquals(0, toEngine.size());
        assertEquals(Integer.valueOf(-10), rejected.get(rejected.size() - 1));
    }
}
