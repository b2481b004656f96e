package com.selrino.thunderword.cloud;

import android.app.Application;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23: story records written to the database stand-in after anonymous sign-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorySyncTest {

    private static final String HASH = "48a74ad3a89ed51ba7f6bf7a03ba7481272ae9fae2b4412f3a3bf09bf0cba6e4";

    private CloudStorySync sync;
    private final Map<String, Object> stored = FirebaseDatabase.getInstance().values;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        stored.clear();
        // as the engine service starts it when the preference databasestart0 is set
        sync = new CloudStorySync(app);
        sync.startAuthListener();
        sync.signInAndConnect("abc", new File("Story.gblorb"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(sync);
    }

    private Object awaitStored(String path) throws InterruptedException {
        for (int i = 0; i < 100 && !stored.containsKey(path); i++) {
            Thread.sleep(20);
        }
        return stored.get(path);
    }

    @Test
    public void aLaunchedStorysRecordReachesTheDatabaseOnceAfterSignIn() throws Exception {
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser().d());
        assertTrue(sync.signedIn);
        StoryFileRecord record = new StoryFileRecord(HASH, "Story", new File("/sdcard/Story.gblorb"), 99);
        EventBus.getDefault().post(record);
        assertSame(record, awaitStored("storyhash/stories/" + HASH));

        stored.clear();
        EventBus.getDefault().post(new StoryFileRecord(HASH, "Story", new File("/sdcard/Story.gblorb"), 99));
        Thread.sleep(300);
        assertTrue("sent once per install", stored.isEmpty());
    }

    @Test
    public void openingTextIsCollapsedCutAndKeptOnlyForTheListedStories() throws Exception {
        StringBuilder text = new StringBuilder("A   dark\nroom.");
        while (text.length() < 2000) {
            text.append(" words");
        }
        EventBus.getDefault().post(new StoryOpeningRecord("0" + HASH.substring(1), 3, "other story"));
        EventBus.getDefault().post(new StoryOpeningRecord(HASH, 3, text.toString()));
        StoryOpeningRecord kept = (StoryOpeningRecord) awaitStored("storyhash/storyopening/" + HASH + "/3");
        assertTrue(kept.text.startsWith("A dark room. words"));
        assertEquals(1023, kept.text.length());
        assertFalse(stored.containsKey("storyhash/storyopening/0" + HASH.substring(1) + "/3"));
    }
}
