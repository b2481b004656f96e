/*
 * Robolectric tests of the browse screen. The first builds test story files and a kept download,
 * indexes them and opens browse from the home menu. It then checks the saved catalog row's hash,
 * the listed names, filtering and the launch broadcast of the picked row. The second checks that a
 * kept file whose name only begins with a story's name does not give that story its hash.
 */
package com.example.android.recyclerplayground;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selrino.apphelpersa.hashing.FileHasher;
import com.selrino.prefs.StoryConfig;
import com.selrino.prefs.StoryIndexTest;
import com.selrino.storyfinding.StoryCsvEntry;
import com.selrino.thunderword.actions.ActionDispatcher;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.userinterface.MainActivity;
import com.selrino.thunderword.userinterface.StoryListLoader;
import com.yrek.incant.BrowseState;
import com.yrek.incant.Story;
import com.yrek.incant.StoryCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 browse item and J5 story list: the home menu's browse screen lists the indexed stories and launches one. */
@RunWith(RobolectricTestRunner.class)
public class BrowseStoriesTest {

    @Test
    public void browseListsIndexedStoriesFiltersAndLaunchesThePickedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StoryIndexTest.makeStoryFiles();
        // The kept download is named after the catalog story Fate; its few bytes only give it
        // content to hash.
        File keep = new File(Story.getDownloadKeepDir(app), "Incant__Fate.z8");
        keep.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(keep)) {
            out.write(new byte[]{8, 0, 0, 4, 'f', 'a', 't', 'e'});
        }
        ActionDispatcher.dispatch(3012, app);
        StoryIndexTest.scanAndWait(app, StoryConfig.indexToSha256Key, "total_count");

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setPackage(app.getPackageName())).setup().get();
        // Runs the main looper's queued work so the home screen finishes starting before the menu
        // item is chosen.
        shadowOf(Looper.getMainLooper()).idle();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_browse_stories));
        // The menu item is expected to start the browse activity; its intent is reused to build
        // that activity below.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(BrowseStoriesNewDrawerActivity.class.getName(), started.getComponent().getClassName());

        // the catalog row of a kept download gets that file's hash
        List<String> saved = Files.readAllLines(new File("/sdcard/Incant_saveList_withhash0.csv").toPath(), StandardCharsets.UTF_8);
        String fate = "";
        // The last line containing ",Fate," wins, and the assert prints that row, or an empty one,
        // on failure.
        for (String line : saved) if (line.contains(",Fate,")) fate = line;
        assertTrue(fate, fate.contains(",Fate.z8," + FileHasher.hashFile(keep) + ","));

        BrowseStoriesNewDrawerActivity browse = Robolectric.buildActivity(BrowseStoriesNewDrawerActivity.class, started).setup().get();
        ViewGroup list = (ViewGroup) browse.findViewById(R.id.browse_list);
        String names = "";
        // Each name is followed by a newline, so the checks below match a row's end, and "readme"
        // must appear in no row.
        for (int i = 0; i < list.getChildCount(); i++) names += ((TextView) list.getChildAt(i)).getText() + "\n";
        assertTrue(names, names.contains("Tiny Glulx Story\n") && names.contains("Tiny Z Story\n")
                && names.contains("Tiny Blorb Story\n") && names.contains("Fate\n") && !names.contains("readme"));

        ((EditText) browse.findViewById(R.id.browse_filter)).setText("tiny z st");
        // The test expects the lowercase filter to leave exactly one row, the Tiny Z Story.
        assertEquals(1, list.getChildCount());
        assertTrue(BrowseState.filterActive);
        list.getChildAt(0).performClick();
        // The click's result is read as the last broadcast sent.
        Intent launch = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("interactivefiction.engine.automatch", launch.getAction());
        // The broadcast names the story by its file's hash, with activity code 3.
        assertEquals(FileHasher.hashFile(StoryIndexTest.zcode), launch.getStringExtra("datapick"));
        assertEquals(3, launch.getIntExtra("activitycode", -1));
    }

    @Test
    public void keptFileOfAStoryWhoseNameOnlyBeginsWithTheStorysIsNotMatched() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File other = new File(Story.getDownloadKeepDir(app), "Incant__Fate_Two.z8");
        other.getParentFile().mkdirs();
        // The Incant__Fate.z8 file the first test may have left is deleted, so only Fate_Two's
        // file could be matched.
        new File(other.getParentFile(), "Incant__Fate.z8").delete();
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write(new byte[]{8, 0, 0, 4, 't', 'w', 'o'});
        }
        // The matcher runs directly, with no index scan or activity.
        new StoryListLoader().matchStoryFilesToCsv(app);
        // Every Fate row must keep Fate.z8 and must not take Fate_Two's hash; if the catalog has
        // no Fate row, nothing is asserted.
        for (StoryCsvEntry entry : StoryCatalog.csv.entries) {
            if (entry.getStoryName().equals("Fate")) {
                assertEquals("Fate.z8", entry.fileName);
                assertFalse(entry.hash.equals(FileHasher.hashFile(other)));
            }
        }
    }
}
