/*
 * Makes tiny story files under /sdcard, runs the app's scans through ActionDispatcher codes and
 * checks the index they fill. Each story's SHA-256 is listed under its engine code and maps back
 * to its path, while a text file stays out. A purge empties the index and a rescan refills it, and
 * the MediaStore route fills the same index that the home screen and found-stories dialog show.
 * The scans run in the background, so each test polls for a key that the scan writes with its
 * totals.
 */
package com.selrino.prefs;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.selrino.apphelpersa.hashing.FileHasher;
import com.selrino.thunderword.actions.ActionDispatcher;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.userinterface.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Story files under /sdcard are found, indexed by SHA-256, listed, and purged. */
@RunWith(RobolectricTestRunner.class)
public class StoryIndexTest {

    /** A folder the crawl scans (StoryConfig.storyDirectories) and the story files a test makes there. */
    public static final File DIR = new File("/sdcard/storyGames0/storiesTest");
    public static File glulx, zcode, blorb, text;

    private Application app;

    /** Makes a Glulx file, a Z-code file, a Blorb holding the Z-code, and a text file that is no story. */
    public static void makeStoryFiles() throws IOException {
        DIR.mkdirs();
        byte[] z = new byte[64];
        // The first four bytes match those FormatIdentityTest reads as a ".z5" story; the other
        // bytes of the 64 stay zero apart from byte 40.
        z[0] = 5; z[3] = 2;
        z[40] = (byte) 'Z';
        glulx = write("Tiny_Glulx_Story.ulx", concat("Glul".getBytes(), new byte[]{0, 3, 1, 2}, "storiesTest glulx".getBytes()));
        zcode = write("Tiny_Z_Story.z5", z);
        // Its length 16 covers a count of 1 and one "Exec" entry ending in 36, which is where the
        // ZCOD chunk starts: 4 ("FORM") + 4 (length) + 4 ("IFRS") + 4 ("RIdx") + 4 (length) + 16 =
        // 36.
        byte[] ridx = concat("RIdx".getBytes(), int32(16), int32(1), "Exec".getBytes(), int32(0), int32(36));
        byte[] form = concat("IFRS".getBytes(), ridx, "ZCOD".getBytes(), int32(z.length), z);
        // The FORM length counts everything after it: 4 + 24 + 4 + 4 + 64 = 100 bytes.
        blorb = write("Tiny_Blorb_Story.blb", concat("FORM".getBytes(), int32(form.length), form));
        text = write("readme.txt", "storiesTest: no story here".getBytes());
    }

    private static File write(String name, byte[] data) throws IOException {
        File f = new File(DIR, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /**
     * Big-endian, so 36 becomes {0, 0, 0, 36}.
     */
    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /**
     * First sums the lengths to size the result, then copies each part right after the previous
     * one.
     */
    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int at = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, at, p.length);
            at += p.length;
        }
        return out;
    }

    /** Sends "search all" (code 3000) and waits until the background scan has written its totals. */
    public static void scanAndWait(Application app, String prefsFile, String doneKey) throws InterruptedException {
        ActionDispatcher.dispatch(3000, app);
        SharedPreferences p = app.getSharedPreferences(prefsFile, 0);
        // Polls every 50 ms for at most 600 rounds, about 30 seconds, and then fails with "scan
        // finished" if the key never appeared.
        for (int i = 0; i < 600 && !p.contains(doneKey); i++) {
            Thread.sleep(50);
        }
        assertTrue("scan finished", p.contains(doneKey));
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        makeStoryFiles();
    }

    private List<String> hashes(int engineCode) {
        return Arrays.asList(StoryFiles.listStoryHashes(app, engineCode));
    }

    @Test
    public void crawlIndexesEachFormatLeavesNonStoriesOutAndPurgeEmptiesIt() throws Exception {
        ActionDispatcher.dispatch(3012, app); // crawl the storage roots
        scanAndWait(app, StoryConfig.indexToSha256Key, "total_count");

        // The hashes come from the files on disk, so they must equal the keys the scan stored.
        String g = FileHasher.hashFile(glulx), z = FileHasher.hashFile(zcode), b = FileHasher.hashFile(blorb);
        assertTrue(hashes(99).contains(g));
        assertTrue(hashes(199).contains(z));
        assertTrue(hashes(98).contains(b));
        // Engine code -1 lists every indexed story, which the later size checks rely on.
        assertFalse(hashes(-1).contains(FileHasher.hashFile(text)));
        assertEquals(glulx.getPath(), StoryFiles.getIndexEntry(app, g));
        // The Z-code entry is keyed by its hash with "_z" appended, while hashes(199) lists the
        // bare hash.
        assertEquals(zcode.getPath(), StoryFiles.getIndexEntry(app, z + "_z"));
        assertEquals(blorb, FilePrefs.getStoredFile(app, b));
        String[] all = StoryFiles.listStoryHashes(app, -1);
        int[] codes = StoryFiles.listStoryCodes(app, -1);
        // The hash and code lists are parallel arrays, so the code at the Z-code hash's position
        // must be 199.
        assertEquals(199, codes[Arrays.asList(all).indexOf(z)]);
        SharedPreferences ext = app.getSharedPreferences(StoryConfig.sha256ToFileKey, 0);
        assertTrue(ext.getInt("ext_glulx_count", 0) >= 1);
        assertEquals(all.length, ext.getInt("total_count", 0));

        ActionDispatcher.dispatch(3010, app); // purge
        // The purge takes effect without any wait: the list, the per-format counts and the path
        // entries are empty as soon as it returns.
        assertEquals(0, hashes(-1).size());
        assertEquals(0, ext.getInt("ext_z_count", 0));
        assertNull(StoryFiles.getIndexEntry(app, g));

        // A plain "search all", without the crawl code 3012, finds the Z-code story again.
        scanAndWait(app, StoryConfig.indexToSha256Key, "total_count");
        assertTrue(hashes(199).contains(z));
    }

    @Test
    public void storedPathOfADeletedFileIsNoStoredFile() throws Exception {
        ActionDispatcher.dispatch(3012, app);
        scanAndWait(app, StoryConfig.indexToSha256Key, "total_count");
        String g = FileHasher.hashFile(glulx);
        assertTrue(glulx.delete());
        // Deleting the file leaves its path in the index, so the two lookups differ: the path
        // still comes back, the File does not.
        assertEquals(glulx.getPath(), StoryFiles.getIndexEntry(app, g));
        assertNull(FilePrefs.getStoredFile(app, g));
    }

    @Test
    public void mediaStoreScanFillsTheSameIndexAndTheHomeScreenShowsIt() throws Exception {
        // Removes any other files in the folder so that each per-format count below is exactly
        // one.
        for (File f : DIR.listFiles()) {
            if (!f.equals(glulx) && !f.equals(zcode) && !f.equals(blorb) && !f.equals(text)) f.delete();
        }
        // MediaProvider.root is static, so it is set before the scan and restored to /sdcard in
        // finally, even when the wait fails, leaving later tests with the default root.
        MediaProvider.root = DIR;
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ActionDispatcher.dispatch(3011, app); // MediaStore query
        try {
            scanAndWait(app, StoryConfig.mediaStoreIdToSha256Key, "high_id");
        } finally {
            MediaProvider.root = new File("/sdcard");
        }

        SharedPreferences ext = app.getSharedPreferences(StoryConfig.sha256ToFileKey, 0);
        assertEquals(1, ext.getInt("ext_glulx_count", 0));
        assertEquals(1, ext.getInt("ext_z_count", 0));
        assertEquals(1, ext.getInt("ext_blorb_count", 0));
        // Three stories, since readme.txt is not indexed.
        assertEquals(3, hashes(-1).size());
        assertEquals(zcode.getPath(), StoryFiles.getIndexEntry(app, FileHasher.hashFile(zcode)));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String z = ((TextView) home.findViewById(R.id.main_message_intro_zmachine0)).getText().toString();
        assertTrue(z, z.endsWith("( Found 1 )"));
        String glulxRow = ((TextView) home.findViewById(R.id.main_message_intro_glux0)).getText().toString();
        assertTrue(glulxRow, glulxRow.endsWith("( Found 1 )"));
        assertTrue(home.findViewById(R.id.main_message_intro_ambiguous_blorb).isShown());
        String recent = ((TextView) home.findViewById(R.id.main_new_stories_list0)).getText().toString();
        // The recent list shows the file name with underscores turned into spaces; the
        // found-stories dialog below shows it unchanged.
        assertTrue(recent, recent.contains("Tiny Glulx Story.ulx"));

        // A RoboMenuItem carrying only the id is enough to pick the found-stories branch of
        // onOptionsItemSelected.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_dialog_found_stories));
        String listed = allText(ShadowDialog.getLatestDialog().findViewById(R.id.control_panel_dynamic0));
        assertTrue(listed, listed.contains("Tiny_Z_Story.z5") && listed.contains("Tiny_Glulx_Story.ulx")
                && listed.contains("Tiny_Blorb_Story.blb") && !listed.contains("readme.txt"));
    }

    /**
     * Joins, one per line, the text of every TextView under the view, visible or not, recursing
     * through ViewGroups; any other view adds nothing.
     */
    static String allText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }
}
