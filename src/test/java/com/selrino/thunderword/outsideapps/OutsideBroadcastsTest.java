/*
 * Exercises the app's broadcasts to and from other apps: engine status and RemGlk JSON output sent
 * out, RemGlk input and remote-UI replies taken in, and the discovery of engine provider apps and
 * the sharing of stories with them. DefaultLevel.level gates these; setUp sets it to 1, tearDown
 * puts back 2, and tests change it to check the gates. Sent broadcasts are read back from
 * Robolectric's record with sent(), while subscribers put on the default EventBus go into
 * registered so tearDown can remove them. One test starts the real engine service, waits for its
 * output and answers it with a line of input.
 */
package com.selrino.thunderword.outsideapps;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.selrino.prefs.StoryConfig;
import com.selrino.thunderecho.EchoFlags;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.launch.LaunchBroadcasts;
import com.selrino.thunderecho.launch.LaunchRequest;
import com.selrino.thunderecho.story.RunStoryBroadcaster;
import com.selrino.thunderecho.story.StoryInfo;
import com.selrino.thunderword.config.DefaultLevel;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.interpreterengine.EngineServiceTest;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.storylaunch.StoryLauncher;
import com.selrino.thunderword.interpreterengine.EngineEvent;
import com.selrino.thunderword.keys.FileRefPromptEvent;
import com.selrino.thunderword.keys.NameKey;
import com.selrino.thunderword.keys.TextKey;
import com.selrino.thunderword.outsideapps.broadcastpayload.EngineStatusBroadcaster;
import com.selrino.thunderword.outsideapps.broadcastpayload.RemGlkPayloadBroadcaster;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ServiceController;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: the broadcasts to and from other apps. */
@RunWith(RobolectricTestRunner.class)
public class OutsideBroadcastsTest {

    private Application app;
    /**
     * Bus subscribers added by bus() or left by the engine service; tearDown unregisters each one
     * still registered.
     */
    private final List<Object> registered = new ArrayList<>();
    /**
     * Engine input events heard once the test subscribes itself.
     */
    private final List<FileRefPromptEvent> toEngine = new ArrayList<>();

    @Subscribe
    public void onEvent(FileRefPromptEvent event) { toEngine.add(event); }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DefaultLevel.level = 1;
        // Cleared so no launch request from an earlier test adds story_engine to the state
        // broadcasts.
        EchoState.lastFlags = null;
        // Robolectric keeps every broadcast sent by the application, so the record is emptied
        // before each test.
        shadowOf(app).clearBroadcastIntents();
    }

    @After
    public void tearDown() {
        for (Object o : registered) if (EventBus.getDefault().isRegistered(o)) EventBus.getDefault().unregister(o);
        DefaultLevel.level = 2;
        EchoFlags.active = false;
    }

    /**
     * Registers only when not yet on the bus, because EventBus refuses a second registration of
     * the same subscriber, and tracks it for tearDown either way.
     */
    private <T> T bus(T subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber);
        registered.add(subscriber);
        return subscriber;
    }

    /**
     * Filters the recorded broadcasts by action, keeping the order they were sent in.
     */
    private List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) out.add(i);
        return out;
    }

    /** Another app's receiver of the engine status and the RemGlk output. */
    private final List<Intent> heard = new CopyOnWriteArrayList<>();

    /**
     * Newest first; status intents have no payload extra and are skipped. An empty string means
     * none yet, so contains() checks simply fail until output arrives.
     */
    private String lastPayload() {
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (heard.get(i).hasExtra("payload")) return heard.get(i).getStringExtra("payload");
        }
        return "";
    }

    @Test
    public void aRunningStoryIsSharedAndDrivenByAnotherApp() throws Exception {
        DefaultLevel.level = 2;
        // One receiver hears both the status action named in resources and the RemGlk output
        // action.
        IntentFilter filter = new IntentFilter(app.getString(R.string.broadcast_engine_running_status_target));
        filter.addAction("interactivefiction.remglk.JSON_OUTPUT");
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { heard.add(i); }
        }, filter);
        // From here the service must be stopped even if a wait fails, hence the finally.
        ServiceController<InterpreterEngineService> service = EngineServiceTest.startService();
        try {
            PathConfig.autoStartFilePick = Integer.MAX_VALUE;
            // Writes a small .ulx file and makes it the default story with engine code 99 before
            // the launch is posted.
            File story = new File("/sdcard/storyGames0/outside_test.ulx");
            Files.write(story.toPath(), "Glul".getBytes());
            PathConfig.defaultStoryPath = story.getPath();
            PathConfig.autoStartEngineCode = 99;
            StoryLauncher.postLaunchEngine();
            // Waits until the engine's output asks for line input; the first broadcast heard is
            // expected to be status 20.
            EngineServiceTest.waitFor(() -> lastPayload().contains("\"line\""));
            assertEquals(20, heard.get(0).getIntExtra("stateCode", -1));

            // The gen and window id of the first input request are copied into both the reply
            // payload and its extras, so the engine takes the line as an answer to that request.
            JSONArray wanted = new JSONObject(lastPayload()).getJSONArray("input");
            JSONObject line = wanted.getJSONObject(0);
            int outputs = heard.size();
            app.sendBroadcast(new Intent("interactivefiction.remglk.JSON_INPUT").setPackage(app.getPackageName())
                    .putExtra("payload", "{\"type\":\"line\",\"gen\":" + line.getInt("gen") + ",\"window\":" + line.getInt("id") + ",\"value\":\"xyzzy\"}")
                    .putExtra("glkwindow", line.getInt("id")).putExtra("inputgeneration", (long) line.getInt("gen")));
            // The output count taken before sending makes the match come from a new stanza that
            // echoes the typed text.
            EngineServiceTest.waitFor(() -> heard.size() > outputs && lastPayload().contains("xyzzy"));
        } finally {
            EngineServiceTest.stopService(service);
            registered.add(service.get().remGlkBroadcastPayload); // the service's broadcasters stay on the bus
            registered.add(service.get().engineStatusBroadcastPayload);
        }
    }

    @Test
    public void payloadFieldsOfStatusAndRemGlkOutput() {
        // called directly: services of other tests may still have their broadcasters on the bus
        EngineStatusBroadcaster status = bus(new EngineStatusBroadcaster(app, "test.RUNNING_STATUS"));
        // Built with the app only, so it sends on the fixed RemGlk output action, unlike the
        // status broadcaster given its own action.
        RemGlkPayloadBroadcaster out = bus(new RemGlkPayloadBroadcaster(app));
        EchoState.interpreter.storyHash = "ab12";
        LaunchRequest launch = new LaunchRequest();
        launch.engineCode = 199;
        // The launch request's engine code 199 is what the status intent reports as story_engine.
        EchoState.lastFlags = launch;

        // Called directly instead of posted, so only these two instances send.
        status.onEvent(new EngineEvent(20));
        out.onEvent(new TextKey("{\"type\":\"update\",\"gen\":1}"));

        Intent sentStatus = sent("test.RUNNING_STATUS").get(0);
        assertEquals(20, sentStatus.getIntExtra("stateCode", -1));
        // The status index is 1 on its first send; the RemGlk broadcaster counts separately and
        // reaches 2 on its second send.
        assertEquals(1, sentStatus.getIntExtra("index", -1));
        assertEquals("ab12", sentStatus.getStringExtra("story_sha256"));
        assertEquals(199, sentStatus.getIntExtra("story_engine", -1));
        Intent json = sent("interactivefiction.remglk.JSON_OUTPUT").get(0);
        assertEquals("{\"type\":\"update\",\"gen\":1}", json.getStringExtra("payload"));
        assertEquals(1, json.getIntExtra("format", -1));

        DefaultLevel.level = 2; // TextKey output is off at level 2, stanzas still go out
        out.onEvent(new TextKey("x"));
        // The TextKey at level 2 sends nothing, so this stanza is the second output, with index 2.
        out.onEvent(new NameKey("stanza"));
        List<Intent> all = sent("interactivefiction.remglk.JSON_OUTPUT");
        assertEquals(2, all.size());
        assertEquals("stanza", all.get(1).getStringExtra("payload"));
        assertEquals(2, all.get(1).getIntExtra("index", -1));
    }

    @Test
    public void oversizedStanzaIsSentCompressed() throws Exception {
        RemGlkPayloadBroadcaster out = bus(new RemGlkPayloadBroadcaster(app));
        // 1,100,001 characters, which the test expects to be past the size at which the payload is
        // sent compressed.
        char[] big = new char[1100001];
        Arrays.fill(big, 'q');
        out.onEvent(new NameKey(new String(big)));
        Intent json = sent("interactivefiction.remglk.JSON_OUTPUT").get(0);
        // The plain payload extra is absent; gunzipping payloadcompressed as UTF-8 and reading to
        // the end with the \A delimiter gives back the whole text.
        assertNull(json.getStringExtra("payload"));
        byte[] packed = json.getByteArrayExtra("payloadcompressed");
        String back = new Scanner(new GZIPInputStream(new ByteArrayInputStream(packed)), "UTF-8").useDelimiter("\\A").next();
        assertEquals(new String(big), back);
    }

    @Test
    public void engineStateCodesAndTheirExtras() {
        // Three states are sent but only two broadcasts are expected, so state 7 sends nothing,
        // while 1 and 2 give engineStateCode 100 and 201.
        EngineStateSender.sendEngineState(app, 1);
        EngineStateSender.sendEngineState(app, 2);
        EngineStateSender.sendEngineState(app, 7);
        List<Intent> states = sent("com.selrino.thunderword.outsideshare.ENGINE_STATE");
        assertEquals(2, states.size());
        assertEquals(100, states.get(0).getIntExtra("engineStateCode", -1));
        assertEquals(201, states.get(1).getIntExtra("engineStateCode", -1));
        assertFalse(states.get(0).hasExtra("story_engine")); // no launch request yet
    }

    @Test
    public void remGlkInputFromAnotherAppReachesTheEngine() {
        bus(this);
        Intent in = new Intent("interactivefiction.remglk.JSON_INPUT").setPackage(app.getPackageName())
                .putExtra("payload", "{\"type\":\"line\",\"value\":\"look\"}").putExtra("use", 3)
                .putExtra("glkwindow", 5).putExtra("inputgeneration", 9L);
        app.sendBroadcast(in);
        // A copy whose value is engineinfo is expected to reach the engine with _meta0 appended to
        // that value.
        app.sendBroadcast(new Intent(in).putExtra("payload", "{\"value\":\"engineinfo\"}"));
        // Idling the main looper delivers the broadcasts, since the receivers run on it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, toEngine.size());
        assertEquals("{\"type\":\"line\",\"value\":\"look\"}", toEngine.get(0).payload);
        assertEquals(3, toEngine.get(0).useIndicator);
        assertEquals(5, toEngine.get(0).windowIndex);
        assertEquals(9L, toEngine.get(0).generation);
        assertEquals("{\"value\":\"engineinfo_meta0\"}", toEngine.get(1).payload);

        DefaultLevel.level = 0; // sharing off: input is refused
        app.sendBroadcast(in);
        shadowOf(Looper.getMainLooper()).idle();
        // Still two: nothing was passed to the engine at level 0.
        assertEquals(2, toEngine.size());
    }

    @Test
    public void remoteUiReplyTurnsEchoModeOn() {
        // Receiving this action, with no extras, sets EchoFlags.active; tearDown clears it for
        // other tests.
        app.sendBroadcast(new Intent("interactivefiction.userinterface.textfictionremotereply").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EchoFlags.active);
    }

    @Test
    public void providersAreFoundAndGetTheStoryIndex() {
        // A fake provider package is registered as a receiver of PROVIDER_ACTION so that refresh
        // finds it.
        ComponentName provider = new ComponentName("org.example.engines", "org.example.engines.Run");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(provider);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(provider, new IntentFilter(OutsideApps.PROVIDER_ACTION));
        app.getSharedPreferences(StoryConfig.indexToSha256Key, 0).edit().putInt("index_mark", 2)
                .putString("I1", "h1").putInt("T1", 99).putString("I2", "h2").putInt("T2", 199).commit();
        app.getSharedPreferences(StoryConfig.sha256ToFileKey, 0).edit()
                .putString("h1", "/sdcard/a.ulx").putString("h2", "/sdcard/b.z5").commit();

        assertTrue(OutsideApps.refresh(app) >= 1);
        assertEquals("org.example.engines", EchoState.entries.get("org.example.engines").packageName);

        // Sharing for engine 199 picks only the second story, hash h2 with its path, and -1 shares
        // both.
        assertEquals(1, OutsideApps.shareStories(app, 199));
        Intent share = null;
        for (Intent i : sent(OutsideApps.SHARE_ACTION)) if ("org.example.engines".equals(i.getPackage())) share = i;
        assertArrayEquals(new String[] { "h2" }, share.getStringArrayExtra("datapicks"));
        assertArrayEquals(new String[] { "/sdcard/b.z5" }, share.getStringArrayExtra("paths"));
        assertEquals(199, share.getIntExtra("enginecode", 0));
        assertEquals(2, OutsideApps.shareStories(app, -1));
    }

    @Test
    public void engineMetaBroadcastsCarryTheirSignals() {
        // Only the call with true adds the xyzzy extra to the close broadcast.
        LaunchBroadcasts.sendCloseEngine(app, true);
        LaunchBroadcasts.sendCloseEngine(app, false);
        RunStoryBroadcaster.sendRunStoryBroadcast(app);
        StoryInfo provider = new StoryInfo();
        provider.packageName = "org.example.engines";
        LaunchBroadcasts.sendCommandRequest(app, new int[] { 3020, 3021 }, provider);

        List<Intent> close = sent("interactivefiction.enginemeta.close");
        assertEquals("Joyce", close.get(0).getStringExtra("xyzzy"));
        assertFalse(close.get(1).hasExtra("xyzzy"));
        Intent command = sent("interactivefiction.enginemeta.commandexecuterequest").get(0);
        assertEquals("org.example.engines", command.getPackage());
        assertArrayEquals(new int[] { 3020, 3021 }, command.getIntArrayExtra("commandcodes"));
        // One PROVIDER_ACTION broadcast is expected among these sends, and the command request
        // goes to the provider's package with both codes.
        assertEquals(1, sent(OutsideApps.PROVIDER_ACTION).size());
    }
}
