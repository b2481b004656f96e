/*
 * Checks how the app starts from its launcher entry, asks for storage access, and shows the home
 * status and options menu. The launch helper resolves the launcher intent to MainActivity, builds
 * the activity, and drains the main looper so posted work has run before any assertion. Tests
 * cover the permission request and the welcome fragment's response to a grant, the engine status
 * and per-format counts read from shared preferences, the menu items and their targets, and how
 * the home fragment behaves across recreate and destroy. setUp resets the static permission flag
 * and run state because every test in the process shares them.
 */
package com.selrino.thunderword.userinterface;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.selrino.AppConsole;
import com.selrino.AppGlobals;
import com.selrino.permission.PermissionHelper;
import com.selrino.prefs.StoryConfig;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.SharedState;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.config.Paths;
import com.selrino.thunderword.experimental.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1-J4: the app starts from its launcher, asks for storage, and shows the home status and menu. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Makes sure the storage root exists, so app code that lists or writes under it finds the
        // directory.
        new File("/sdcard").mkdirs();
        // Static flags persist between tests, so each starts unconfirmed with the run state at 0.
        SharedState.storagePermissionConfirmed = false;
        StateHolder.runState.state = 0;
    }

    private MainActivity launch() {
        // Setting the package limits the query to this app's activities, so get(0) cannot resolve
        // another app's launcher.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // Fails if the manifest's launcher entry is not MainActivity, before the activity is built
        // directly below.
        assertEquals(MainActivity.class.getName(), launcher.activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Work the activity posts during setup, such as the permission request and fragment
        // transactions, runs only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String text(MainActivity activity, int id) {
        // Throws ClassCastException if the id is not a TextView, so each caller must pass a text
        // view id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void appStartSetsIdentityAndProfileThenShowsLauncher() {
        // These values are set by application startup, which Robolectric runs before the test
        // body, so no activity is needed to check them.
        assertEquals("com.selrino.thunderword.experimental", AppGlobals.packageName);
        assertEquals("com.selrino.thunderword.experimental", EchoState.currentEntry.packageName);
        assertEquals(Paths.dataRoot + "experimental/", Paths.profileDir);
        assertNotNull("the startup tasks start the background worker", AppGlobals.scanHandler);
        assertNotNull(launch().findViewById(R.id.mainActivityContainer));
    }

    @Test
    public void withoutStoragePermissionTheWelcomeScreenAsksForItThenReadyRecreates() {
        MainActivity activity = launch();
        assertTrue(activity.findViewById(R.id.message_file_permissions_need0).isShown());
        assertFalse(activity.findViewById(R.id.button_permissions_ready0).isShown());
        // The request recorded by the shadow activity; its first permission must be storage write
        // access.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionHelper.checkStoragePermission(app));
        ((WelcomeFragment) activity.getSupportFragmentManager().getFragments().get(0)).updatePermissionState();
        assertTrue(activity.findViewById(R.id.message_file_permissions_ready0).isShown());
        // performClick returns true only if a click listener handled it, so the button must have
        // one.
        assertTrue(activity.findViewById(R.id.button_permissions_ready0).performClick());
        // The ready button's action is seen through message 4 left queued on the background
        // worker's handler.
        assertTrue(AppGlobals.scanHandler.hasMessages(4));
    }

    @Test
    public void homeStatusShowsEngineStateAndFoundStoriesPerFormat() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The count is written before launch, with commit for a synchronous write, so the home
        // fragment reads 3 when it builds its status.
        app.getSharedPreferences(StoryConfig.sha256ToFileKey, 0).edit().putInt("ext_z_count", 3).commit();
        MainActivity activity = launch();
        assertEquals("Engine status: Not started, Ready for Story", text(activity, R.id.mainpage_enginestatus0));
        assertTrue(text(activity, R.id.main_message_intro0).startsWith("Welcome"));
        String zcode = text(activity, R.id.main_message_intro_zmachine0);
        // The actual text is passed as the failure message so a mismatch shows what was displayed.
        assertTrue(zcode, zcode.endsWith("( Found 3 )"));
        // With run state 0 no story is running, so the resume section stays hidden.
        assertFalse(activity.findViewById(R.id.mainpage_resumeStoryLayout).isShown());
    }

    @Test
    public void homeMenuHoldsItsItemsAndOpensTheirTargets() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = launch();
        Menu menu = AppConsole.optionsMenu(activity);
        // The menu built for this activity must hold exactly 10 items; adding or removing one
        // changes this count.
        assertEquals(10, menu.size());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_dialog_command_dialog)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_aboutApp));
        // getNextStartedActivity removes the intent it returns, so each check sees only the start
        // caused by the item just selected.
        assertEquals("com.selrino.thunderword.appinfo.AboutThunderwordActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_AppErrorLog));
        assertEquals("com.selrino.apphelpersa.apperror.LogViewActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDenialWithDoNotAskAgainIsNotAskedAgain() {
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Rationale false plus a denial is what the platform reports when the user picks do not
        // ask again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked.requestedPermissions[0], false);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // assertSame proves no new request was made: the last recorded request is still the same
        // object.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void afterAllowTheRecreatedScreenHoldsTheHomeFragmentAlone() {
        // Built before the grant so the first screen is the welcome one; the grant then takes
        // effect on recreate.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one fragment, the home one, shows the welcome fragment was not kept alongside it
        // after recreate.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        assertTrue(controller.get().getSupportFragmentManager().getFragments().get(0) instanceof MainActivityFragment);
    }

    @Test
    public void theHomeFragmentLeavesTheBusWithItsScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Object home = controller.get().getSupportFragmentManager().getFragments().get(0);
        // The fragment registers itself on the default bus while its screen is live.
        assertTrue(EventBus.getDefault().isRegistered(home));
        controller.pause().stop().destroy();
        // After destroy the fragment must be unregistered, or the bus would keep it and deliver
        // events to it.
        assertFalse(EventBus.getDefault().isRegistered(home));
    }
}
