/*
 * Drives the About screen the way a user reaches it: MainActivity's options menu starts
 * AboutThunderwordActivity, its text fields are checked, and its own menu then starts
 * AboutThunderwordLicenseActivity. Robolectric records each started Intent instead of launching
 * it, and the next screen is built from that Intent, so the test also shows that the menu items
 * start the right activities. The licence screen must credit every title in StoryTable.storyTitles
 * and hide two views.
 */
package com.selrino.thunderword.appinfo;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.selrino.AppConsole;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.stories.StoryTable;
import com.selrino.thunderword.userinterface.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22: the About screen from the home menu, and its licence screen from its own menu. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static String text(android.app.Activity activity, int id) {
        // The cast is unchecked, so an id that does not belong to a TextView throws
        // ClassCastException and fails the test.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutOpensFromTheHomeMenuWithVersionAndItsMenuOpensTheLicences() {
        new File("/sdcard").mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // what a device gives every installed app: a signing certificate and a native library folder
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820122")};
        // The system text checked below must end with the part of this path after /data/app/.
        app.getApplicationInfo().nativeLibraryDir = "/data/app/com.selrino.thunderword.experimental-1/lib/arm64";
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs work MainActivity posted during setup before its menu is
        // used.
        shadowOf(Looper.getMainLooper()).idle();
        home.onOptionsItemSelected(AppConsole.optionsMenu(home).findItem(R.id.action_aboutApp));
        // The recorded Intent is replayed into a new activity controller, so the About screen gets
        // the extras the home menu put in it.
        Intent opened = shadowOf(home).getNextStartedActivity();
        AboutThunderwordActivity about = Robolectric.buildActivity(AboutThunderwordActivity.class, opened).setup().get();

        // On this screen the version line ends in four question marks, while the licence screen's
        // line stops at the version number.
        assertEquals("Thunderword version 2.5.0 ????", text(about, R.id.about_version1));
        assertEquals(about.getString(R.string.about_intro_text0), text(about, R.id.about_intro1));
        String system = text(about, R.id.about_this_system1);
        // Only the start and end of the system text are fixed; the memory figures between them are
        // not checked.
        assertTrue(system, system.startsWith("Current memory (RAM) use") && system.endsWith("\ncom.selrino.thunderword.experimental-1/lib/arm64"));
        assertEquals("Click to test StartActivity of story", text(about, R.id.about_intro3));

        about.onOptionsItemSelected(AppConsole.optionsMenu(about).findItem(R.id.action_menu_about_licensethirdparty0));
        Intent licences = shadowOf(about).getNextStartedActivity();
        assertEquals(AboutThunderwordLicenseActivity.class.getName(), licences.getComponent().getClassName());
        AboutThunderwordLicenseActivity screen = Robolectric.buildActivity(AboutThunderwordLicenseActivity.class, licences).setup().get();
        assertEquals("Thunderword version 2.5.0", text(screen, R.id.about_version1));
        assertTrue(text(screen, R.id.about_intro1).startsWith("THE SOFTWARE IS PROVIDED \"AS IS\""));
        String credits = text(screen, R.id.about_intro2);
        // Titles are stored with underscores, and the credits must show them with spaces.
        for (String title : StoryTable.storyTitles) {
            assertTrue(credits, credits.contains("built-in Interactive Fiction story: " + title.replace("_", " ")));
        }
        // Both views are hidden on the licence screen.
        assertEquals(View.GONE, screen.findViewById(R.id.about_intro3).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.about_linkbacks1).getVisibility());
    }
}
