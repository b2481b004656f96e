/*
 * Shows an activity-pick overlay inside a given view and wires up to five pick buttons. Each
 * button closes the overlay and the current activity and stores a layout mode in Preferences. It
 * then launches a story intent from StoryLauncher through the application context. After wiring,
 * the overlay layout becomes the interpreter's focus view, pageMode is set to 1, and setting
 * command 2000 is sent. Every click reads and writes shared static state in EchoState and
 * Preferences.
 */
package com.selrino.thunderword.userinterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.a.SettingCommands;
import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.storylaunch.StoryLauncher;

/**
 * Overlay that lets users pick which activity to launch.
 */
public class PickActivityOverlay
{

    /**
     * previewView itself is the overlay root, and a null view does nothing. Each button hides the
     * overlay, finishes the activity, sets layoutMode, builds a story intent and records its
     * "activitycode" extra (-2 when absent) before launching.
     */
    public static void showPickActivityOverlay(final View previewView, final Activity fullscreenActivity)
    {
        if (previewView != null) {
            // overlay is the same object as previewView. All child lookups below search within it.
            View overlay = previewView;
            // Each listener starts the intent through this context after finishing
            // fullscreenActivity, so the launch does not go through the finished activity.
            final Context appContext = previewView.getContext().getApplicationContext();
            overlay.setVisibility(View.VISIBLE);
            // The inner layout is looked up without a check. Each button below is checked for
            // null, so a layout missing some buttons only wires the others.
            overlay.findViewById(R.id.pickActivity_overlayLayout0).setVisibility(View.VISIBLE);
            Button button = (Button) overlay.findViewById(R.id.pickActivity_pickButton0);
            if (button != null) {
                // setOnClickListener replaces any earlier listener, so showing the overlay again
                // does not stack handlers.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In every listener the order is the same: hide the overlays, finish the
                        // activity, set layoutMode, build the intent, record activitycode, then
                        // start it.
                        OverlayView.hideEngineOverlays(previewView);
                        fullscreenActivity.finish();
                        // Buttons 0, 1 and 2 all use layoutMode 0 and differ only in the second
                        // createStoryIntent argument: 2, 1 and 3.
                        Preferences.layoutMode = 0;
                        // The two boolean arguments are true and false for all five buttons.
                        Intent intent = StoryLauncher.createStoryIntent(appContext,
                            2,
                            true, false);
                        // lastFlags is skipped when null, but selectedIndex below is written
                        // either way.
                        if (EchoState.lastFlags != null) {
                            EchoState.lastFlags.activityCode = intent.getIntExtra(
                                "activitycode",
                                -2);
                        }
                        EchoState.selectedIndex = intent.getIntExtra(
                            "activitycode",
                            -2);
                        // Starting from a non-Activity context requires the intent to carry
                        // FLAG_ACTIVITY_NEW_TASK on most Android versions.
                        appContext.startActivity(intent);
                    }
                });
            }

            // The button variable is reused for each lookup. The listeners capture only the final
            // previewView, fullscreenActivity and appContext.
            button = (Button) overlay.findViewById(R.id.pickActivity_pickButton1);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OverlayView.hideEngineOverlays(previewView);
                        fullscreenActivity.finish();
                        Preferences.layoutMode = 0;
                        Intent intent = StoryLauncher.createStoryIntent(appContext,
                            1,
                            true, false);
                        if (EchoState.lastFlags != null) {
                            EchoState.lastFlags.activityCode = intent.getIntExtra(
                                "activitycode",
                                -2);
                        }
                        EchoState.selectedIndex = intent.getIntExtra(
                            "activitycode",
                            -2);
                        appContext.startActivity(intent);
                    }
                });
            }

            // This listener runs the same sequence as the two before it; only its intent argument,
            // 3, differs.
            button = (Button) overlay.findViewById(R.id.pickActivity_pickButton2);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OverlayView.hideEngineOverlays(previewView);
                        fullscreenActivity.finish();
                        Preferences.layoutMode = 0;
                        Intent intent = StoryLauncher.createStoryIntent(appContext,
                            3,
                            true, false);
                        if (EchoState.lastFlags != null) {
                            EchoState.lastFlags.activityCode = intent.getIntExtra(
                                "activitycode",
                                -2);
                        }
                        EchoState.selectedIndex = intent.getIntExtra(
                            "activitycode",
                            -2);
                        appContext.startActivity(intent);
                    }
                });
            }

            button = (Button) overlay.findViewById(R.id.pickActivity_pickButton3);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OverlayView.hideEngineOverlays(previewView);
                        fullscreenActivity.finish();
                        // Buttons 3 and 4 use intent argument 1 like button 1, but set layoutMode
                        // 1 and 2.
                        Preferences.layoutMode = 1;
                        Intent intent = StoryLauncher.createStoryIntent(appContext,
                            1,
                            true, false);
                        if (EchoState.lastFlags != null) {
                            EchoState.lastFlags.activityCode = intent.getIntExtra(
                                "activitycode",
                                -2);
                        }
                        EchoState.selectedIndex = intent.getIntExtra(
                            "activitycode",
                            -2);
                        appContext.startActivity(intent);
                    }
                });
            }

            // This last button sets layoutMode 2, the highest value any button here writes.
            button = (Button) overlay.findViewById(R.id.pickActivity_pickButton4);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OverlayView.hideEngineOverlays(previewView);
                        fullscreenActivity.finish();
                        Preferences.layoutMode = 2;
                        Intent intent = StoryLauncher.createStoryIntent(appContext,
                            1,
                            true, false);
                        if (EchoState.lastFlags != null) {
                            EchoState.lastFlags.activityCode = intent.getIntExtra(
                                "activitycode",
                                -2);
                        }
                        EchoState.selectedIndex = intent.getIntExtra(
                            "activitycode",
                            -2);
                        appContext.startActivity(intent);
                    }
                });
            }

            // Runs once per call, after the listeners are attached and before any click can
            // happen, so a pick always follows these focus and pageMode writes.
            EchoState.interpreter.focusViewId = R.id.pickActivity_overlayLayout0;
            EchoState.interpreter.pageMode = 1;
            AsyncFileLogger.debug("[inputFocus][keyboardHide] generating EventInputFocusSet to hide keyboard");
            // Setting command 2000 with value 0 goes through the application context after the
            // focus fields are set.
            SettingCommands.handleSetting(previewView.getContext().getApplicationContext(),
                2000,
                0);
        }
    }

}
