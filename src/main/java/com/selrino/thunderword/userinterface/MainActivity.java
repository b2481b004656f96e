/*
 * Runs the app's start screen. onCreate asks for storage permission and then puts either the
 * welcome fragment or the main fragment into the container, depending on
 * SharedState.storagePermissionConfirmed. When a permission result shows the permission granted, a
 * file scan is scheduled and the activity is recreated after a delay, so onCreate runs again and
 * can pick the main fragment. Options menu items and EventBus events (span clicks, story changes,
 * integer commands) open story launch dialogs, other activities or launch broadcasts. Every story
 * launch dialog or launch is preceded by setActivityPick, which fixes
 * EchoState.primaryFlags.activityCode. The EventBus subscription is held from onResume to onStop.
 */
package com.selrino.thunderword.userinterface;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.example.android.recyclerplayground.BrowseStoriesNewDrawerActivity;
import com.selrino.apphelpersa.apperror.LogViewActivity;
import com.selrino.apphelpersa.assets.AssetUtils;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.apphelpersa.text.ClickEvent;
import com.selrino.permission.PermissionHelper;
import com.selrino.prefs.Flag;
import com.selrino.session.SessionState;
import com.selrino.startup.StartupTasks;
import com.selrino.storyfinding.StoryFinder;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.dialog.ThunderwordDialogManager;
import com.selrino.thunderecho.values.FinalIntBox;
import com.selrino.thunderecho.launch.LaunchBroadcasts;
import com.selrino.thunderecho.launch.LaunchRequest;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.SharedState;
import com.selrino.thunderword.StoryRegistry;
import com.selrino.thunderword.appinfo.AboutThunderwordActivity;
import com.selrino.thunderword.a.AppCommands;
import com.selrino.thunderword.a.Dispatcher;
import com.selrino.thunderword.config.FeatureFlags;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.events.StoryChangedEvent;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.outsideapps.OutsideApps;
import com.yrek.incant.BrowseState;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
//  Container activity: shows either the welcome fragment or the main fragment
//  and handles the options menu and story launch events.
*/
public class MainActivity extends AppCompatActivity {
    /**
     * One dialog manager instance serves every story launch and control panel dialog opened from
     * the menu and from click events.
     */
    ThunderwordDialogManager dialogHelper = new ThunderwordDialogManager();
    // the permission helper that checks and asks for permissions
    protected PermissionHelper storageHelper;
    /**
     * Set in onCreate from the layout. fastRecreate posts its delayed recreate on this view, and
     * only logs when the view is null.
     */
    protected ViewGroup container;

    /*
    //  MAIN DRAWER SCROLL POSITION
     */
    public int scrollPosition = 0;

    public boolean flag = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup sits in one try block, so an exception in any step is logged and every later
        // step is skipped, including the fragment choice.
        try {
            setContentView(R.layout.activity_main);
            container = (ViewGroup) findViewById(R.id.mainActivityContainer);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Without a toolbar in the layout, no support action bar is set, and the options menu
            // has no action bar to appear in.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            if (fab != null) {
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Snackbar.make(view, getText(R.string.development_contact), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            // Posted to the default bus; this class has no subscriber for Flag, so
                            // other subscribers receive it.
                            EventBus.getDefault().post(new Flag(false));
                        } catch (Exception e) {
                            AsyncFileLogger.error("Exception", e);
                        }
                    }
                });
            }
            // The answer to any request made here comes back through onRequestPermissionsResult,
            // which recreates the activity on a grant so that this method runs again and reads the
            // flag below anew.
            checkFilePermission();
            setTitle(getResources().getString(R.string.activity_label_main_oncreate));

            // With storage permission confirmed the main fragment is shown and outside apps are scanned.
            // Otherwise only the welcome fragment is added.
            if (SharedState.storagePermissionConfirmed) {
                showFragment(3);
                // Outside apps are scanned only on the branch where storage permission is
                // confirmed.
                OutsideApps.scan(getApplicationContext());
            } else {
                AsyncFileLogger.stripPackage("MainActivity didn't detect permissions to scan and use storage, sending to Welcome fragment");
                // fail show welcome
                showFragment(1);
            }
        } catch (Exception e) {
            AsyncFileLogger.error("Exception in onCreate", e);
        }
    }

    /**
     * Because the recreate is posted, the current callback (such as the permission result) returns
     * before recreate() tears the activity down. With a null container no recreate happens at all.
     */
    protected void fastRecreate(long milliseconds) {
        if (container != null) {
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            }, milliseconds);
        } else {
            AsyncFileLogger.error("rootView0 is null, no fastRecreate() of Activity");
        }
    }

    @Override
    protected void onStop() {
        // Paired with the register in onResume, so events stop being delivered once the activity
        // is stopped. The check keeps a stop without a matching resume from unregistering twice.
        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
            AsyncFileLogger.debug("EventBus unregister");
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        AsyncFileLogger.stripPackage("[traceStartActivityA] ::::MAIN_ACTIVITY:::: backButtonHackStoryStartFlag " +
                SessionState.revision);
        // SessionState.revision is moved from 1 to 2 before going back, so later resumes skip this
        // branch and the back step happens once per time the value is set to 1.
        if (SessionState.revision == 1) {
            SessionState.revision = 2;
            Toast.makeText(this, "Back Hack MainActivity, onCreate", Toast.LENGTH_SHORT).show();
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // only register when not already registered, a second register throws
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            AsyncFileLogger.debug("EventBus register");
        }
    }

    protected void checkFilePermission() {
        // A new helper is made on every call, so onRequestPermissionsResult uses the one from the
        // latest check.
        storageHelper = new PermissionHelper(MainActivity.this);
        if (!storageHelper.checkStoragePermission(getApplicationContext())) {
            AsyncFileLogger.warn("[enginePrep][activityPrep] Need file permission");
            storageHelper.requestStoragePermission();
        } else {
            AsyncFileLogger.stripPackage("[enginePrep][activityPrep] file permission good!");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The real permission state is rechecked instead of reading grantResults, so requestCode
        // is ignored and every permission result reaches this check.
        if (storageHelper.checkStoragePermission(getApplicationContext())) {
            AsyncFileLogger.stripPackage("[enginePrep][activityPrep][storyFiles] file permission granted!");
            // The scan is scheduled on the application context before the recreate, so it does not
            // depend on this activity instance surviving.
            StartupTasks.scheduleFileScan(getApplicationContext());
            // recreate the activity so it starts with storage access
            fastRecreate(Preferences.recreateDelayMillis);
        } else {
            AsyncFileLogger.warn("[enginePrep][activityPrep] file permission denied!");
            // Asked again only while Android would still show its dialog: after "don't ask again"
            // each request is denied at once, and asking again would loop.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                storageHelper.requestStoragePermission();
            }
        }
    }

    /*
    //  1 shows the welcome fragment, 3 the main fragment
     */
    public void showFragment(int fragment) {
        // Each call replaces any fragment already in the container, such as one restored after a
        // recreate. Values other than 1 and 3 commit an empty transaction.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch(fragment) {
            case 1:
                WelcomeFragment fragWelcome = new WelcomeFragment();
                fragmentTransaction.replace(R.id.mainActivityContainer, fragWelcome);
                break;
            case 3:
                MainActivityFragment fragMain = new MainActivityFragment();
                fragmentTransaction.replace(R.id.mainActivityContainer, fragMain);
                break;
            default:
                break;
        }
        // commit() schedules the transaction, so the new fragment is attached after the calling
        // method returns.
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (SharedState.storagePermissionConfirmed) {
            // Without confirmed storage permission no items are inflated. Returning true still
            // lets the (empty) menu display on the welcome screen.
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        AsyncFileLogger.stripPackage("menu item picked "+id);
        // The settings item is consumed here and does nothing else.
        if (id == R.id.action_settings) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_dialog_builtin_stories:
                setActivityPick();
                // The second argument is 1 for the built-in stories and 2 for found stories. -1 is
                // passed as the third argument, while the click handler below passes specific
                // values.
                dialogHelper.showStoryLaunchDialog(this, 1, -1);
                return true;
            case R.id.action_dialog_found_stories:
                setActivityPick();
                dialogHelper.showStoryLaunchDialog(this, 2, -1);
                return true;
            case R.id.action_dialog_command_dialog:
                dialogHelper.showControlPanelDialog(this);
                return true;
            case R.id.action_browse_stories:
                // The engine handle is created lazily and kept in static state, so later browse
                // picks reuse the same registry.
                if (EngineState.engineHandle == null) {
                    EngineState.engineHandle = new StoryRegistry();
                }
                // The filter is cleared on each browse, so the browser opens unfiltered whatever
                // was typed last time.
                BrowseState.filterText = "";
                BrowseState.filterActive = false;
                ThunderwordDialogManager.sendThunderwordPing(getApplicationContext());
                // A fresh list replaces the previous one and is filled by collectIncantEntries
                // before the shortlist settings and the search are set up.
                BrowseState.storyList = new ArrayList<>();
                StoryListLoader storyLoader = new StoryListLoader();
                storyLoader.collectIncantEntries(BrowseState.storyList, getApplicationContext());
                BrowseState.shortlistNamesResId = R.array.thunderword_activity_shortlist_names;
                BrowseState.shortlistValuesResId = R.array.thunderword_activity_shortlist_values;
                BrowseState.shortlistMode = 3;
                BrowseState.shortlistEnabled = true;
                BrowseState.shakeAnimation =
                        AnimationUtils.loadAnimation(getApplicationContext(),  R.anim.shake_1500ms);
                // Every BrowseState field is assigned, and the search and CSV match are started,
                // before the drawer intent is sent below.
                StoryFinder.startSearch(getApplicationContext());
                storyLoader.matchStoryFilesToCsv(getApplicationContext());
                Intent drawerIntent = new Intent(MainActivity.this,
                        BrowseStoriesNewDrawerActivity.class);
                startActivity(drawerIntent);
                return true;
            case R.id.action_scrollactivity0:
                // The position cycles 0, 1, 2, 0: from 2 the increment gives 3, which is reset to
                // 0.
                scrollPosition++;
                if (scrollPosition > 2) {
                    scrollPosition = 0;
                }
                return true;
            case R.id.action_testzoomactivity0:
                Intent testZoomIntent = new Intent(this, TestZoomActivityThree.class);
                startActivity(testZoomIntent);
                return true;
            case R.id.action_kill_app:
                AppCommands.handleCommand(getApplicationContext(), 10);
                return true;
            case R.id.action_AppErrorLog:
                // Opens the log viewer from the helper library; the start is then logged.
                Intent errorIntent = new Intent(this, LogViewActivity.class);
                startActivity(errorIntent);
                AsyncFileLogger.stripPackage("[startActivity] startActivity apperror.LogViewActivity");
                return true;
            case R.id.action_aboutApp:
                Intent aboutIntent = new Intent(this, AboutThunderwordActivity.class);
                startActivity(aboutIntent);
                return true;
            default:
                // launching a story extracted from assets, no story is set so this never runs
                String story = null;
                if (story != null) {
                    File dest =
                            new File(getApplicationContext().getCacheDir(), story);
                    if (AssetUtils.copyAsset(getApplicationContext(), "stories/" + story, dest)) {
                        if (FeatureFlags.autoSave) {
                            PathConfig.selectedIndex = 4;
                        }
                        AsyncFileLogger.stripPackage("[storyLaunch] good extract from assets, launching " + dest.getPath());
                        Dispatcher.dispatch(1000,
                                new Dispatcher.LoadRequest(getApplicationContext(), dest));
                    }
                    return true;
                } else {
                    // Items not matched here are passed to the superclass, whose result is
                    // returned.
                    return super.onOptionsItemSelected(item);
                }
        }
    }

    public void setActivityPick() {
        // <= 0 doesn't seem to work so add enforced check of < 1
        if (EchoState.lastFlags != null) {
            // A positive last value is copied over. A zero or negative last value falls back to 4.
            // With no last flags, the current value is kept unless it is below 1. For example,
            // lastFlags.activityCode 0 gives 4, and no lastFlags with activityCode 2 keeps 2.
            if (EchoState.lastFlags.activityCode > 0) {
                EchoState.primaryFlags.activityCode = EchoState.lastFlags.activityCode;
            } else {
                EchoState.primaryFlags.activityCode = 4;
            }
        } else {
            if (EchoState.primaryFlags.activityCode < 1) {
                EchoState.primaryFlags.activityCode = 4;
            }
        }
        // Logs the activity code as it stands after the rules above, whichever branch set it.
        AsyncFileLogger.stripPackage("[activityPick] " + EchoState.primaryFlags.activityCode);
    }

    /**
     * ThreadMode.MAIN delivers clicks on the main thread, as needed to show dialogs. Because view
     * ids differ, each click matches at most one of the id checks below.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ClickEvent event) {
        AsyncFileLogger.debug("[spanClick] view Id " + event.view.getId());
        if (event.view.getId() == R.id.main_message_intro0) {
            setActivityPick();
            dialogHelper.showStoryLaunchDialog(this, 1, -1);
        }
        if (event.view.getId() == R.id.main_message_intro_zmachine0) {
            setActivityPick();
            // Each intro link opens the found-stories dialog (2) and passes its own third value
            // unchanged to the dialog manager.
            dialogHelper.showStoryLaunchDialog(this, 2, 199);
        }
        if (event.view.getId() == R.id.main_message_intro_glux0) {
            setActivityPick();
            dialogHelper.showStoryLaunchDialog(this, 2, 99);
        }
        if (event.view.getId() == R.id.main_message_intro_squiffy0) {
            setActivityPick();
            dialogHelper.showStoryLaunchDialog(this, 2, 700);
        }
        if (event.view.getId() == R.id.main_message_intro_level9) {
            setActivityPick();
            dialogHelper.showStoryLaunchDialog(this, 2, 500);
        }
        if (event.view.getId() == R.id.main_message_intro_hugo) {
            setActivityPick();
            dialogHelper.showStoryLaunchDialog(this, 2, 800);
        }
        if (event.view.getId() == R.id.main_message_intro_magnetic_scrolls) {
            setActivityPick();
            dialogHelper.showStoryLaunchDialog(this, 2, 900);
        }
        if (event.view.getId() == R.id.main_message_intro_ambiguous_blorb) {
            setActivityPick();
            dialogHelper.showStoryLaunchDialog(this, 2, 98);
        }
        if (event.view.getId() == R.id.main_message_intro_alan_2) {
            setActivityPick();
            dialogHelper.showStoryLaunchDialog(this, 2, 1000);
        }
        if (event.view.getId() == R.id.main_message_intro_alan_3) {
            setActivityPick();
            dialogHelper.showStoryLaunchDialog(this, 2, 1001);
        }
        if (event.view.getId() == R.id.main_message_intro_tads_2) {
            setActivityPick();
            dialogHelper.showStoryLaunchDialog(this, 2, 201);
        }
        if (event.view.getId() == R.id.main_message_intro_tads_3) {
            setActivityPick();
            dialogHelper.showStoryLaunchDialog(this, 2, 202);
        }
        if (event.view.getId() == R.id.main_message_intro_quest) {
            setActivityPick();
            dialogHelper.showStoryLaunchDialog(this, 2, 1100);
        }
        // Labels of four characters or fewer are ignored. For example, "test" (4) does nothing,
        // while "story" (5) starts a launch.
        if (event.view.getId() == R.id.main_new_stories_list0 &&
                event.label.length() > 4) {
            setActivityPick();
            AsyncFileLogger.stripPackage("[storyLaunch] picked " + event.label);
            LaunchRequest launchRequest = new LaunchRequest();
            launchRequest.dataPick = event.label;
            // This relies on setActivityPick above having run first, so activityCode is at least 1
            // here.
            launchRequest.activityCode = EchoState.primaryFlags.activityCode;
            // The request carries the picked label and the activity code just fixed by
            // setActivityPick.
            LaunchBroadcasts.launchStory(this, launchRequest);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StoryChangedEvent event) {
        AsyncFileLogger.stripPackage("[storyFiles] got EventAppPermissionChange");
        // A story change re-runs the permission check, which can request the permission again,
        // before any scan is scheduled.
        checkFilePermission();
        if (getApplicationContext() == null) {
            AsyncFileLogger.error("EventAppPermissionChange getContext is null!");
        } else {
            // The file scan and the outside-app scan happen only when an application context is
            // available.
            StartupTasks.scheduleFileScan(getApplicationContext());
            OutsideApps.scan(getApplicationContext());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinalIntBox event) {
        AsyncFileLogger.stripPackage("[activityShow] " + event.value);

        switch (event.value) {
            // 5010 sends the app to the background
            case 5010:
                // With true, the whole task goes to the background whether or not this activity is
                // its root. Every other value is only logged above.
                moveTaskToBack(true);
                break;
            default:
                break;
        }
    }
}
