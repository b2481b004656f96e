/*
 * Tests that turn the web servers on and off and use them from a client. Command codes sent to the
 * engine service, or calls to WebServerControl, start the server services. runServices plays the
 * system's part by building those services from the recorded start intents and destroying stopped
 * ones. The tests then read the page over plain HTTP on 8091, a script over TLS on 8080, and story
 * messages over a WebSocket on 8852, whose messages reach the test thread through fromServer.
 * tearDown stops the servers, the services, the output bridge registration and the engine.
 */
package com.selrino.webinterface.control;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.example.android.webserver.WebServerActivity;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.interpreterengine.EngineServiceTest;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.storylaunch.StoryLauncher;
import com.selrino.webinterface.webserving.GameSecureWebServerService;
import com.selrino.webinterface.webserving.OutputBuffer;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Command codes start and stop the web servers; the page, the WebSocket input and the game output. */
@RunWith(RobolectricTestRunner.class)
public class WebServerControlTest {

    /**
     * Filled on the WebSocket client's threads and read by the test thread, hence a blocking
     * queue.
     */
    private final BlockingQueue<String> fromServer = new LinkedBlockingQueue<>();
    /**
     * Keyed by class name, the form in which stop intents name a service at the removal below.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private Application app;
    private ServiceController<InterpreterEngineService> engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The static output text is emptied, so nothing from an earlier test is in it.
        OutputBuffer.text = "";
    }

    @After
    public void tearDown() throws Exception {
        WebServerControl.stopServers(app);
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        // outputBridge is static and registered on the shared default bus; unregistering it and
        // setting it to null keeps the bus clean for the next test.
        if (GameSecureWebServerService.outputBridge != null) {
            EventBus.getDefault().unregister(GameSecureWebServerService.outputBridge);
            GameSecureWebServerService.outputBridge = null;
        }
        if (engine != null) {
            EngineServiceTest.stopService(engine);
        }
    }

    /** Acts as Android for the web services the app started and stopped (Robolectric only records them). */
    private void runServices() throws Exception {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        // Drains every recorded start but builds only GameSecureWebServerService types; other
        // services, such as the engine, are left to the test that started them. Each is created
        // and given one start command with flags 0 and start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (GameSecureWebServerService.class.isAssignableFrom(type)) {
                running.put(type.getName(), Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1));
            }
        }
        // Stops are handled after starts, so a service started and stopped in the same round ends
        // up destroyed.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            running.remove(intent.getComponent().getClassName()).destroy();
        }
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            infos.add(info);
        }
        // Replaces the running-services list reported by the shadow ActivityManager with exactly
        // the classes in running.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(infos);
    }

    private static Socket connect(int port) throws Exception {
        // Retries a refused connect every 100 ms and gives up with the last exception on the 102nd
        // failure, after about 10 s, because a server may not be listening yet right after its
        // service starts.
        for (int tries = 0; ; tries++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (ConnectException e) {
                if (tries > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static Socket connectTls(int port) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        // The empty checks accept whatever certificate the local server presents, so the test can
        // read from it over TLS.
        tls.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) { }
            public void checkServerTrusted(X509Certificate[] chain, String type) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        // Layers TLS over a socket from connect, so its retries apply; autoClose closes the plain
        // socket together with the TLS one.
        return tls.getSocketFactory().createSocket(connect(port), "127.0.0.1", port, true);
    }

    private static String get(Socket socket, String path) throws Exception {
        // A server that never answers fails the read after 10 s instead of hanging the test.
        socket.setSoTimeout(10000);
        OutputStream out = socket.getOutputStream();
        // HTTP/1.0, so the server closes the connection after one response and the read loop below
        // ends at end of stream. The returned text includes the status line and headers.
        out.write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            response.write(buffer, 0, n);
        }
        socket.close();
        return response.toString("UTF-8");
    }

    /** True once nothing listens on the port (a socket closed under a blocked accept is released when it returns). */
    private static boolean closed(int port) throws InterruptedException {
        // Up to 50 tries, 100 ms apart. The first refused connect returns true; a port still
        // accepting after about 5 s gives false.
        for (int tries = 0; tries < 50; tries++) {
            try {
                new Socket("127.0.0.1", port).close();
            } catch (Exception e) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The next message that contains text, idling the main looper while waiting. */
    private String next(BlockingQueue<String> queue, String text) throws InterruptedException {
        // Waits up to 30 s, idling the main looper each round so main-thread work from the
        // services runs meanwhile. Messages that do not contain text are taken off the queue and
        // dropped.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String message = queue.poll(50, TimeUnit.MILLISECONDS);
            if (message != null && message.contains(text)) return message;
        }
        // fail throws, so this return is never reached.
        fail("no message with " + text);
        return null;
    }

    private WebSocket openWebSocket() throws Exception {
        return HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:8852/"),
                new WebSocket.Listener() {
                    final StringBuilder part = new StringBuilder();
                    // A message can arrive in parts; the parts are joined until last is set, and
                    // only whole messages are queued.
                    public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                        part.append(data);
                        if (last) {
                            fromServer.add(part.toString());
                            part.setLength(0);
                        }
                        // The client delivers one message per request, so each call asks for the
                        // next one.
                        socket.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void codesStartAndStopTheServersThatPlayTheStory() throws Exception {
        // Kept in the field so tearDown stops the engine even if the test fails.
        engine = EngineServiceTest.startService();
        // 9101 starts the servers; runServices then builds the services that were started.
        engine.get().executeCommand(9101);
        runServices();

        String page = get(connect(8091), "/");
        assertTrue(page.startsWith("HTTP/1.0 200 OK"));
        assertTrue(page.contains("<title>Thunderword server on Android</title>"));
        assertTrue(page.contains("<img id='applogo' src='data:image/png;base64,"));
        assertTrue(page.contains("<input id=\"inputText\" />"));
        assertTrue(page.contains("function WebSocketTest()"));
        // This fetch goes over TLS on 8080.
        String script = get(connectTls(8080), "/quixeall0/lib/jquery-1.11.2.min.js");
        assertTrue(script.contains("Content-Type: text/javascript"));
        assertTrue(script.contains("jQuery v1.11.2"));

        // the ongoing notification opens the stop screen
        Notification notification = shadowOf(running.get(GameSecureWebServerService.class.getName()).get()).getLastForegroundNotification();
        // The intent saved inside the content intent of the server service's last foreground
        // notification.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebServerActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("stop_server", false));

        // a story starts: its status line and text come out; a typed line goes to the engine, and its reply
        WebSocket socket = openWebSocket();
        // Points the launch at a generated blorb before postLaunchEngine runs.
        PathConfig.autoStartFilePick = Integer.MAX_VALUE;
        PathConfig.defaultStoryPath = EngineServiceTest.blorb("web_test.gblorb", "PNG ", EngineServiceTest.PNG, false).getPath();
        PathConfig.autoStartEngineCode = 99;
        StoryLauncher.postLaunchEngine();
        EngineServiceTest.waitFor(() -> StateHolder.runState.state == 2);
        assertTrue(next(fromServer, "gameStatus0").startsWith("~{{2:}}"));
        next(fromServer, "Format: ");
        // the engine's line request has reached the window model, as the prompt shows a player
        EngineServiceTest.waitFor(() -> com.selrino.thunderecho.EchoState.interpreter.inputWindow != null);
        // Sent only after the input window exists, so the line reaches a waiting request.
        socket.sendText("look", true).get(10, TimeUnit.SECONDS);
        assertTrue(next(fromServer, "You said: look.").startsWith("~{{0:}}<p dir=\"ltr\""));

        // the page keeps the story text once, though two services run
        page = get(connect(8091), "/");
        // Equal indexes mean the line appears in the page at most once. The next check, which
        // needs the line after the output3 div, also makes sure it is there.
        assertEquals(page.indexOf("You said: look."), page.lastIndexOf("You said: look."));
        assertTrue(page.indexOf("You said: look.") > page.indexOf("<div id='output3'>"));

        // 9100 stops the servers; the next runServices destroys the services named in the recorded
        // stops.
        engine.get().executeCommand(9100);
        runServices();
        assertTrue(running.isEmpty());
        assertTrue(closed(8091));
        assertTrue(closed(8080));
        assertTrue(closed(8852));
    }

    @Test
    public void theNotificationsStopScreenStopsTheServers() throws Exception {
        // startServers with port 8080 must report true.
        assertTrue(WebServerControl.startServers(app, 8080));
        runServices();
        assertNotNull(get(connect(8091), "/webview"));

        // Only create runs. The stop_server extra alone is enough to stop the servers, as the next
        // runServices and the closed ports show.
        Robolectric.buildActivity(WebServerActivity.class,
                new Intent(app, WebServerActivity.class).putExtra("stop_server", true)).create();
        runServices();
        assertTrue(running.isEmpty());
        assertTrue(closed(8852));
        assertTrue(closed(8091));
    }
}
