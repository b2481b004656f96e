/*
 * Checks that IncomingStoryActivity copies a story from a content or file URI into a temporary
 * file, records it as the story to auto-start and opens a story screen, and that it refuses
 * unknown or unreadable input. StoryProvider supplies only the display name through its query,
 * while setUp registers byte streams for two URIs with Robolectric's content resolver shadow, so
 * name and bytes come from separate places. Each test sets the static name before building the
 * activity, because the import runs during setup. The last test asks the package manager which
 * activities in the app's manifest receive story intents.
 */
package com.selrino.thunderword.outsideapps;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.config.PathConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: a story file opened or shared from another app is imported and launched. */
@RunWith(RobolectricTestRunner.class)
public class IncomingStoryActivityTest {

    /** Another app's provider: one document, with the display name the test sets. */
    public static class StoryProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; null gives a row with
         * no display name, so the name must then come from the URI.
         */
        static String name;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        /**
         * Ignores projection, selection and sort, and always returns one row of the current name
         * and a size of 512, the same as the story array.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            c.addRow(new Object[] { name, 512 });
            return c;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * DOC's last segment has no extension, so its type must come from the provider name.
     */
    private static final Uri DOC = Uri.parse("content://test.stories/doc/42");
    /**
     * This segment carries the extension in upper case, which the test expects lowered to gblorb
     * when the provider gives no name.
     */
    private static final Uri GBLORB = Uri.parse("content://test.stories/doc/Story.GBLORB");
    private Application app;
    private byte[] story;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reset because StateHolder is shared by all tests in the process.
        StateHolder.runState.state = 0;
        story = new byte[512];
        story[0] = 5; // a Z-code version 5 header
        Robolectric.setupContentProvider(StoryProvider.class, "test.stories");
        for (Uri uri : new Uri[] { DOC, GBLORB }) {
            // The supplier makes a new stream over the same array on each call, so both URIs and
            // repeated opens read all 512 bytes.
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(story));
        }
    }

    /**
     * setup() runs create, start and resume, so the import has finished by the time the activity
     * is returned.
     */
    private IncomingStoryActivity open(Intent intent) {
        return Robolectric.buildActivity(IncomingStoryActivity.class, intent).setup().get();
    }

    @Test
    public void viewedStoryIsImportedAndLaunched() throws IOException {
        StoryProvider.name = "Fine Story.Z5";
        IncomingStoryActivity activity = open(new Intent(Intent.ACTION_VIEW, DOC));

        // The extension is taken from the display name and lowered, and the copy is named with the
        // filetemp_ prefix and that extension.
        assertEquals("z5", activity.extension);
        assertTrue(activity.importedFile.getName().startsWith("filetemp_"));
        assertTrue(activity.importedFile.getName().endsWith(".z5"));
        assertArrayEquals(story, Files.readAllBytes(activity.importedFile.toPath()));
        // The copied path becomes the default story with engine code 199, and the story screen is
        // started with launchCode 1.
        assertEquals(activity.importedFile.getPath(), PathConfig.defaultStoryPath);
        assertEquals(199, PathConfig.autoStartEngineCode);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(1, started.getIntExtra("launchCode", 0));
        assertTrue(started.getComponent().getClassName().startsWith("com.selrino.thunderword.userinterface.Story"));
    }

    @Test
    public void sharedStreamIsImported() {
        StoryProvider.name = "shared.ulx";
        // A SEND intent carries the document in EXTRA_STREAM instead of in its data.
        IncomingStoryActivity activity = open(new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, DOC));
        assertEquals("ulx", activity.extension);
        assertNotNull(activity.importedFile);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nameFromUriWhenProviderGivesNone() {
        StoryProvider.name = null;
        IncomingStoryActivity activity = open(new Intent(Intent.ACTION_VIEW, GBLORB));
        assertEquals("gblorb", activity.extension);
        assertNotNull(activity.importedFile);
    }

    @Test
    public void unknownArchiveAndUnreadableAreNotLaunched() {
        StoryProvider.name = "notes.txt";
        IncomingStoryActivity activity = open(new Intent(Intent.ACTION_VIEW, DOC));
        // A .txt name is refused with a message in the bottom info text, and no file is copied; a
        // .zip name is refused the same way.
        assertTrue(activity.bottomInfoText.getText().toString().contains("unrecognized"));
        assertNull(activity.importedFile);

        StoryProvider.name = "stories.zip";
        activity = open(new Intent(Intent.ACTION_VIEW, DOC));
        assertNull(activity.importedFile);

        // A file URI to a missing path makes the copy fail, which shows in the top info text.
        activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///no/such/dir/gone.z8")));
        assertNull(activity.importedFile);
        assertTrue(activity.topInfoText.getText().toString().contains("import FAILED?"));

        // A SEND with no stream has no data URI at all; none of these four cases starts another
        // activity.
        activity = open(new Intent(Intent.ACTION_SEND));
        assertTrue(activity.topInfoText.getText().toString().contains("null dataUri"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void manifestRoutesStoryIntentsToTheImport() {
        // A downloads content URI ending in .z5 is expected to resolve to
        // WebsiteIntentOpenFileActivity2; the list itself is the failure message.
        List<String> viewers = names(new Intent(Intent.ACTION_VIEW, Uri.parse("content://downloads/my.game.z5")));
        assertTrue(viewers.toString(), viewers.contains(WebsiteIntentOpenFileActivity2.class.getName()));
        assertTrue(names(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/game.ulx")))
                .contains(IncomingStoryActivity.class.getName()));
        assertTrue(names(new Intent(Intent.ACTION_SEND).setType("application/octet-stream"))
                .contains(WebsiteIntentOpenMessageActivity.class.getName()));
        // A .txt file URI must not reach the import.
        assertFalse(names(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/notes.txt")))
                .contains(IncomingStoryActivity.class.getName()));
    }

    /**
     * Limits the query to this app's package, so only activities declared in its own manifest come
     * back, by class name.
     */
    private List<String> names(Intent intent) {
        intent.setPackage(app.getPackageName());
        String[] found = app.getPackageManager().queryIntentActivities(intent, 0).stream()
                .map((ResolveInfo r) -> r.activityInfo.name).toArray(String[]::new);
        return Arrays.asList(found);
    }
}
