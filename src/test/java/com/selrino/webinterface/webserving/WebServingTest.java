/*
 * Drives the web layer through the real Robolectric application and the default EventBus. It
 * checks three things: the HTTP text that WebRequestHandler writes for each path, how the
 * interpreter service turns WebSocket input text into bus events, and the kind markers that
 * OutputEventBridge puts in front of outgoing output. The test object subscribes itself to the bus
 * in setUp. Each subscriber turns the event it receives into a string or payload in one queue,
 * which the tests then read in the order the events were posted.
 */
package com.selrino.webinterface.webserving;

import android.app.Application;
import android.os.Looper;
import android.text.SpannableStringBuilder;

import com.selrino.apphelpersa.assets.AssetUtils;
import com.selrino.apphelpersa.events.DebugOutputEvent;
import com.selrino.thunderecho.commands.TokenValue;
import com.selrino.thunderecho.events.CodeHolder;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.keys.FileRefPromptEvent;
import com.selrino.thunderword.output.RemGlkFeed;
import com.selrino.webserver.WebServerConfig;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The route table, the WebSocket input forms and the output markers of the web play. */
@RunWith(RobolectricTestRunner.class)
public class WebServingTest {

    /**
     * Filled by the subscribers below and drained by next() or a direct poll; it is unbounded, so
     * a subscriber never blocks the posting code.
     */
    private final BlockingQueue<Object> posted = new LinkedBlockingQueue<>();
    private Application app;

    @Subscribe
    public void onEvent(FileRefPromptEvent input) { posted.add(input.payload); }

    /**
     * Records the key code and its counter, so the form "{ t=0, kc=65, dkc=3 }" is read back as
     * "key 65/3".
     */
    @Subscribe
    public void onEvent(CodeHolder key) { posted.add("key " + key.id + "/" + key.counter); }

    /**
     * Records only the first value and the name, so the form "{ t=1, cc=9101 }" is read back as
     * "code 9101 websocket".
     */
    @Subscribe
    public void onEvent(TokenValue code) { posted.add("code " + code.values[0] + " " + code.name); }

    @Subscribe
    public void onEvent(OutgoingMessageEvent out) { posted.add(out.message); }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registration must come before any test posts, or its events would reach no subscriber
        // here and next() would time out with null.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // pageStyle is static, so the style 0 set in otherPathsGetTheRemotePlayPageInItsStyle
        // would otherwise carry into later tests, which expect the page without the aux clear
        // button.
        WebServerConfig.pageStyle = 1;
    }

    private String route(String path) {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        // Sends a minimal request line and a host header ending in a blank line; the handler
        // writes the whole response into the StringWriter, and flush() makes sure it is all there
        // before it is read.
        new WebRequestHandler(app).routeRequest(out, "GET " + path + " HTTP/1.1", "Host: 127.0.0.1\n\n");
        out.flush();
        return text.toString();
    }

    private Object next() throws InterruptedException {
        // Runs the tasks waiting on the main looper first, so that events delivered through it
        // reach the queue; after that the poll waits up to 5 seconds and gives null if nothing
        // came.
        shadowOf(Looper.getMainLooper()).idle();
        return posted.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void eachRouteServesItsAssetWithItsType() {
        String[][] routes = {
            { "/prepackage0/parchment/parchment.min.css", "gameweb/prepackage0/parchment/parchment.min.css", "text/css" },
            { "/runa", "gameweb/play-full_rework000.html", "text/html" },
            { "/runb", "gameweb/play-full_rework002.html", "text/html" },
            { "/runc", "gameweb/play-full_rework000_loadhttp0a.html", "text/html" },
            { "/quixeall0/lib/jquery-1.11.2.min.js", "gameweb/quixeall0/lib/jquery-1.11.2.min.js", "text/javascript" },
            { "/quixeall0/src/glkote/glkote.js", "gameweb/quixeall0/src/glkote/glkote.js", "text/javascript" },
            { "/reworklibs0/glkote.js", "gameweb/reworklibs0/glkote.js", "text/javascript" },
            { "/quixeall0/src/glkote/glkapi.js", "gameweb/quixeall0/src/glkote/glkapi.js", "text/javascript" },
            { "/quixeall0/src/quixe/quixe.js", "gameweb/quixeall0/src/quixe/quixe.js", "text/javascript" },
            { "/quixeall0/src/quixe/gi_dispa.js", "gameweb/quixeall0/src/quixe/gi_dispa.js", "text/javascript" },
            { "/quixeall0/src/quixe/gi_load.js", "gameweb/quixeall0/src/quixe/gi_load.js", "text/javascript" },
            { "/quixeall0/stories/Bronze_gblorb.js", "gameweb/quixeall0/stories/Bronze_gblorb.js", "text/javascript" },
            { "/quixeall0/src/glkote/dialog.js", "gameweb/quixeall0/src/glkote/dialog.js", "text/javascript" },
            { "/quixeall0/media/dialog.css", "gameweb/quixeall0/media/dialog.css", "text/css" },
            { "/prepackage0/parchment/glkote.min.css", "gameweb/prepackage0/parchment/glkote.min.css", "text/css" },
            { "/quixeall0/media/glkote.css", "gameweb/prepackage0/parchment/glkote.min.css", "text/css" },
        };
        for (String[] r : routes) {
            String response = route(r[0]);
            String asset = AssetUtils.readAsset(app, r[1]);
            // Fails with the asset path if the asset is missing, rather than with a confusing
            // mismatch in the body check below.
            assertNotNull(r[1], asset);
            assertTrue(r[0], response.startsWith("HTTP/1.0 200 OK\nContent-Type: " + r[2] + "\n"));
            // The body must be the asset text exactly, after the blank line that ends the headers.
            // Note that /quixeall0/media/glkote.css is served from the parchment glkote.min.css
            // asset.
            assertTrue(r[0], response.endsWith("\n\n" + asset));
        }
        // the story view wraps the parchment div in its two halves
        String view = route("/webview");
        assertTrue(view.contains("parchment.min.css"));
        assertTrue(view.contains("<div id='parchment'>\n\n</div>\n<script"));
        assertTrue(view.endsWith("</html>"));
        // the story data route answers its type with no body
        assertTrue(route("/gamedata0").startsWith("HTTP/1.0 200 OK\nContent-Type: application/base64\n"));
        // A response ending in the header blank line means the body is empty.
        assertTrue(route("/gamedata0").endsWith("\n\n"));
    }

    @Test
    public void otherPathsGetTheRemotePlayPageInItsStyle() {
        // An unrouted path, and a routed path with a query string ("/runa?x=1"), both fall through
        // to the play page.
        for (String path : new String[] { "/", "/nothing/here", "/runa?x=1" }) {
            String page = route(path);
            assertTrue(path, page.contains("<title>Thunderword server on Android</title>"));
            assertTrue(path, page.contains("<div id=\"output0\" class=\"mainOutput\">"));
            assertTrue(path, page.contains("<button onclick=\"clearAccumulatedOutput0()\">"));
            assertTrue(path, page.contains(".mainOutput {"));
        }
        // The default style has no aux-output clear button; only style 0 adds it.
        assertFalse(route("/").contains("clearAuxOutput1()\">"));
        // another style switches to the plain CSS and the buttons panel from the assets
        WebServerConfig.pageStyle = 0;
        String page = route("/");
        assertTrue(page.contains(AssetUtils.readAsset(app, "webserver/web_css_internal0.css")));
        assertTrue(page.contains("<button onclick=\"clearAuxOutput1()\">"));
    }

    @Test
    public void webSocketInputFormsReachTheEngine() throws Exception {
        RemGlkFeed.reset();
        // Starts the engine from a known feed state. The expected line event below carries gen 1
        // and window 25.
        RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE);
        InterpreterEngineService engine = Robolectric.buildService(InterpreterEngineService.class).get();

        engine.onEventWebSocketIncoming(new IncomingMessageEvent("look"));
        // Plain text, not in braces, is sent as line input in JSON form.
        assertEquals("{\"type\":\"line\",\"gen\":1,\"window\":25,\"value\":\"look\"}", next());
        engine.onEventWebSocketIncoming(new IncomingMessageEvent("{ t=0, kc=65, dkc=3 }"));
        assertEquals("key 65/3", next());
        engine.onEventWebSocketIncoming(new IncomingMessageEvent("{ t=1, cc=9101 }"));
        assertEquals("code 9101 websocket", next());
        // a broken form and an unknown kind are dropped
        engine.onEventWebSocketIncoming(new IncomingMessageEvent("{ t=1, cc=abc }"));
        engine.onEventWebSocketIncoming(new IncomingMessageEvent("{ t=5, cc=1 }"));
        // cc=abc is not a number and t=5 is no known kind, so neither form posts anything; a 300
        // ms poll with nothing in the queue confirms this.
        assertNull(posted.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void outputIsMarkedByKind() throws Exception {
        OutputEventBridge bridge = new OutputEventBridge();
        try {
            StyledOutputEvent story = new StyledOutputEvent();
            story.styledText = new SpannableStringBuilder("You see a lamp.");
            EventBus.getDefault().post(story);
            assertEquals("~{{0:}}<p dir=\"ltr\" class='outChunkC'>You see a lamp.</p>\n", next());

            StyledOutputEvent status = new StyledOutputEvent();
            status.styledText = new SpannableStringBuilder("Cellar");
            status.style = 1;
            EventBus.getDefault().post(status);
            // Style 1 becomes marker 2 and gets the class gameStatus0, while the story text (style
            // 0) above kept marker 0.
            assertEquals("~{{2:}}<p dir=\"ltr\" class='outChunkC gameStatus0'>Cellar</p>\n", next());

            StyledOutputEvent prompt = new StyledOutputEvent();
            prompt.styledText = new SpannableStringBuilder("\n>");
            prompt.style = 2;
            EventBus.getDefault().post(prompt);
            // Style 2 becomes marker 1; the leading newline is dropped, and ">" is escaped as &gt;
            // inside a bold promptA element.
            assertEquals("~{{1:}}<b class='promptA'>&gt;</b>", next());

            EventBus.getDefault().post(new DebugOutputEvent(1, "one"));
            assertEquals("~{{3:}}one", next());
            EventBus.getDefault().post(new DebugOutputEvent(3, "three"));
            // A debug level n is marked n + 2: level 1 gives ~{{3:}} and level 3 gives ~{{5:}}.
            // The text is sent without HTML wrapping.
            assertEquals("~{{5:}}three", next());
        } finally {
            // Unregistering in finally keeps this bridge from answering events posted by later
            // tests, even when an assertion above fails.
            EventBus.getDefault().unregister(bridge);
        }
    }
}
