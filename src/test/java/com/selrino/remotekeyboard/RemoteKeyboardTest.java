/*
 * Tests, under Robolectric, how key codes reach a focused editor through the remote keyboard
 * service, and how two engine command codes open its settings. A helper creates the service and
 * puts an EditText's input connection into its private field, so the service commits text into
 * that editor without a real window. One test posts a CodeHolder on the default EventBus and
 * checks first the key broadcast and then the typed text. Another sends the key broadcasts
 * directly. tearDown clears the static forwarder and destroys the service so neither leaks into
 * the next test.
 */
package com.selrino.remotekeyboard;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.events.CodeHolder;
import com.selrino.thunderword.actions.ActionDispatcher;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;

import de.onyxbits.remotekeyboard.MainActivity;
import de.onyxbits.remotekeyboard.RemoteKeyboardService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17: keys from the web socket are typed through the remote keyboard into the focused editor. */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeyboardTest {

    /**
     * The same Robolectric application is used for the service, the editor and the broadcast
     * checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<RemoteKeyboardService> ime;

    @After
    public void tearDown() {
        // The forwarder is a static on EchoState, so it stays subscribed on the default bus across
        // tests unless it is unregistered and cleared here.
        if (EchoState.webSocketForwarder != null) EventBus.getDefault().unregister(EchoState.webSocketForwarder);
        EchoState.webSocketForwarder = null;
        // ime is null when a test has already destroyed the service itself, which avoids
        // destroying it twice.
        if (ime != null) ime.destroy();
    }

    private EditText focusedEditor() {
        ime = Robolectric.buildService(RemoteKeyboardService.class).create();
        EditText editor = new EditText(app);
        // The connection comes from the editor itself, so whatever the service commits through
        // this field lands in the editor's text.
        ReflectionHelpers.setField(ime.get(), "mStartedInputConnection", editor.onCreateInputConnection(new EditorInfo()));
        return editor;
    }

    @Test
    public void webSocketKeyIsCommittedIntoTheEditor() throws InterruptedException {
        EditText editor = focusedEditor();
        ActionDispatcher.dispatch(5312, app); // route web-socket player input to the remote keyboard
        CodeHolder key = new CodeHolder('x');
        // The counter travels as the kcraw extra, and the character travels as kc.
        key.counter = 88;
        EventBus.getDefault().post(key);
        // Polls up to 200 times at 10 ms, about 2 s, because the broadcast is sent after the bus
        // delivers the event rather than during post.
        for (int i = 0; i < 200 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) Thread.sleep(10);

        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("input.keyboard.KEY_STUFF", sent.getAction());
        // assertEquals widens 'x' to its int value 120, which is compared with the kc extra.
        assertEquals('x', sent.getIntExtra("kc", -1));
        assertEquals(88, sent.getIntExtra("kcraw", -1));
        for (int i = 0; i < 200 && editor.getText().length() == 0; i++) { // delivery is posted from the bus thread
            Thread.sleep(10);
            // Each pass runs the main-looper work queued so far, which is where the commit into
            // the editor happens.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("x", editor.getText().toString());
    }

    @Test
    public void keysAppendInOrderAndStopWithTheKeyboard() {
        EditText editor = focusedEditor();
        for (char c : "go n".toCharArray()) {
            // Only kc is set here, and setPackage keeps each broadcast inside the app.
            app.sendBroadcast(new Intent("input.keyboard.KEY_STUFF").setPackage(app.getPackageName()).putExtra("kc", (int) c));
        }
        // One idle runs the four queued receivers in send order, which is why the text reads "go
        // n" with its space.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("go n", editor.getText().toString());

        ime.destroy();
        ime = null;
        // Destroying the service clears its static instance, so no stale keyboard receives later
        // keys.
        assertEquals(null, RemoteKeyboardService.instance);
    }

    @Test
    public void integratedKeyboardCodeOpensItsSettingsOnce() {
        InterpreterEngineService engine = Robolectric.buildService(InterpreterEngineService.class).get();
        // The first 97101 starts MainActivity as a new task from the service context.
        engine.executeCommand(97101);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        engine.executeCommand(97101);
        // A second 97101 starts nothing, which is the "once" the test name refers to.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        engine.executeCommand(97100);
        // After 97100 the engine's sessionRecorder is still null.
        assertEquals(null, engine.sessionRecorder);
    }
}
