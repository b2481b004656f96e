/*
 * Checks how story events reach the in-memory database map. With preference databasestart0 set,
 * anonymous sign-in has happened once the service is up. The first buffer text of an update is
 * stored as a StoryOpeningRecord under the running story's hash, and a launched story file is
 * stored as a StoryFileRecord under its file hash. A marker in the databaseStories preferences
 * then stops a second post of the same record from being written. The second test drives
 * CloudStorySync directly to check that opening text is collapsed, cut and kept only for listed
 * hashes. Both tests poll the stored map, which setUp clears.
 */
package com.selrino.thunderword.cloud;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.selrino.apphelpersa.hashing.FileHasher;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.interpreterengine.EngineServiceTest;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.storylaunch.StoryLauncher;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Story records written to the database stand-in after anonymous sign-in (preference databasestart0). */
@RunWith(RobolectricTestRunner.class)
public class CloudStorySyncTest {

    private static final String HASH = "48a74ad3a89ed51ba7f6bf7a03ba7481272ae9fae2b4412f3a3bf09bf0cba6e4";

    /**
     * Written values are exposed as a map keyed by database path; it is cleared before each test
     * so earlier writes cannot satisfy a wait.
     */
    private final Map<String, Object> stored = FirebaseDatabase.getInstance().values;

    @Before
    public void setUp() {
        stored.clear();
    }

    private Object awaitStored(final String path) throws Exception {
        // Polls through EngineServiceTest.waitFor, which idles the main looper between checks and
        // fails after ten seconds, then returns whatever object the path holds.
        EngineServiceTest.waitFor(new Callable<Boolean>() { public Boolean call() { return stored.containsKey(path); } });
        return stored.get(path);
    }

    @Test
    public void withDatabasestart0ALaunchedStorysRecordReachesTheDatabaseOnceAfterSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("databasestart0", true).commit();
        ServiceController<InterpreterEngineService> service = EngineServiceTest.startService();
        try {
            assertNotNull("signed in anonymously", FirebaseAuth.getInstance().getCurrentUser().getUid());
            // a listed story's run: the first update's buffer text is written under the running story's hash
            String running = StateHolder.runState.storyHash;
            // The hash is swapped in only for this update and restored right after; the record may
            // be written after handleJson returns, so awaitStored polls for it.
            StateHolder.runState.storyHash = HASH;
            Registry.outputHandler.handleJson(new JSONObject("{\"type\":\"update\",\"gen\":1,\"windows\":[{\"id\":2,\"type\":\"buffer\"}],"
                    + "\"content\":[{\"id\":2,\"clear\":true,\"text\":[{\"content\":[{\"style\":\"normal\",\"text\":\"A dark room.\"}]}]}]}"));
            StateHolder.runState.storyHash = running;
            // The path is storyhash/storyopening/, then the hash, then the window id, here window
            // 2 from the update's content.
            assertEquals("A dark room.", ((StoryOpeningRecord) awaitStored("storyhash/storyopening/" + HASH + "/2")).text);

            File story = EngineServiceTest.blorb("cloud_test.gblorb", "PNG ", EngineServiceTest.PNG, false);
            // These are the same three settings EngineServiceTest.launch sets before posting a
            // launch, pointing it at this file with engine code 99.
            PathConfig.autoStartFilePick = Integer.MAX_VALUE;
            PathConfig.defaultStoryPath = story.getPath();
            PathConfig.autoStartEngineCode = 99;
            StoryLauncher.postLaunchEngine();
            String hash = FileHasher.hashFile(story);
            StoryFileRecord record = (StoryFileRecord) awaitStored("storyhash/stories/" + hash);
            assertEquals(hash, record.storyHash);
            assertEquals(story.length(), record.fileSize);
            // the marker is applied just after the database write, on the event's own thread
            final SharedPreferences sent = app.getSharedPreferences("databaseStories", 0);
            // The marker is S followed by the first eight characters of the file hash.
            final String marker = "S" + hash.substring(0, 8);
            EngineServiceTest.waitFor(new Callable<Boolean>() { public Boolean call() { return sent.contains(marker); } });

            stored.clear();
            // Posting the same hash after the marker exists must write nothing; no event signals
            // that nothing was written, so the test sleeps 300 ms before checking the map is still
            // empty.
            EventBus.getDefault().post(new StoryFileRecord(hash, "again", story, 99));
            Thread.sleep(300);
            assertTrue("sent once per install", stored.isEmpty());
        } finally {
            // Runs even when an assertion fails, so a running story and the service are stopped
            // before the next test.
            EngineServiceTest.stopService(service);
        }
    }

    @Test
    public void openingTextIsCollapsedCutAndKeptOnlyForTheListedStories() throws Exception {
        CloudStorySync sync = new CloudStorySync(RuntimeEnvironment.getApplication());
        sync.startAuthListener();
        sync.signInAndConnect("abc", new File("Story.gblorb"));
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder("A   dark\nroom.");
        // The text starts with a run of spaces and a newline that must collapse to single spaces,
        // giving A dark room., and is grown past 2000 characters so the cut to 1023 characters
        // must happen.
        while (text.length() < 2000) {
            text.append(" words");
        }
        // This hash differs from HASH only in its first character and is not a listed story, so
        // nothing may appear under its path.
        EventBus.getDefault().post(new StoryOpeningRecord("0" + HASH.substring(1), 3, "other story"));
        EventBus.getDefault().post(new StoryOpeningRecord(HASH, 3, text.toString()));
        StoryOpeningRecord kept = (StoryOpeningRecord) awaitStored("storyhash/storyopening/" + HASH + "/3");
        assertTrue(kept.text.startsWith("A dark room. words"));
        // 1023 characters of the collapsed text are kept.
        assertEquals(1023, kept.text.length());
        assertFalse(stored.containsKey("storyhash/storyopening/0" + HASH.substring(1) + "/3"));
        // Unregistered so posts made by later tests do not reach this instance.
        EventBus.getDefault().unregister(sync);
    }
}
