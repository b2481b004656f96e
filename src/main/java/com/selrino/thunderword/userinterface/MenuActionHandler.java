/*
 * Maps options menu item ids to actions. These include showing the control panel dialog, posting
 * IndexHolder or StoryLoadedEvent events on the default EventBus, and changing static settings in
 * PathConfig, NetworkPorts and WindowSizer. Others start the about and error-log activities or
 * stop the app from a background thread. dialogHelper is created on the first control panel pick
 * and reused, and releaseHelper dismisses its dialogs. handleMenuItem returns true only for
 * branches that set handled. The kill-app and pick-activity branches act but return false.
 */
package com.selrino.thunderword.userinterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.helpers.threading.ThreadSleeper;
import com.selrino.apphelpersa.apperror.LogViewActivity;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.dialog.ThunderwordDialogManager;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.NetworkPorts;
import com.selrino.thunderword.appinfo.AboutThunderwordActivity;
import com.selrino.thunderword.a.AppCommands;
import com.selrino.thunderword.a.IndexHolder;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.config.WindowSizer;
import com.selrino.thunderword.events.StoryLoadedEvent;
import com.selrino.thunderword.experimental.R;

/**
 * Handles options menu item selections.
 */
public class MenuActionHandler {

    public ThunderwordDialogManager dialogHelper;

    /**
     * Does nothing if the control panel was never opened, since dialogHelper is still null then.
     */
    public void releaseHelper() {
        if (this.dialogHelper != null) {
            this.dialogHelper.dismissAllDialogs();
        }
    }

    public boolean handleMenuItem(MenuItem item, final Activity activity) {

        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.action_dialog0) {
            AsyncFileLogger.stripPackage("[openDialog] menu");
            // Created on first use and kept, so later picks reuse the same manager and
            // releaseHelper can reach it.
            if (this.dialogHelper == null) {
                this.dialogHelper = new ThunderwordDialogManager();
            }
            this.dialogHelper.showControlPanelDialog(activity);

            handled = true;
        }
        else if (id == R.id.action_refresh) {
            org.greenrobot.eventbus.EventBus.getDefault().post(
                new IndexHolder(110));

            handled = true;
        }
        else if (id == R.id.action_recreate) {
            org.greenrobot.eventbus.EventBus.getDefault().post(
                new IndexHolder(105));
            handled = true;
        }
        else if (id == R.id.action_recreate_reset) {
            // Clears the pinch-zoom values that ZoomableTextView writes, then posts the same 105
            // event as the plain recreate item.
            NetworkPorts.textSizeZoomSet = 0;
            NetworkPorts.textSizeZoom = 0F;
            org.greenrobot.eventbus.EventBus.getDefault().post(
                new IndexHolder(105));
            handled = true;
        }
        else if (id == R.id.action_change_datafile0) {
            // Increments the value, unlike the two other datafile items, which assign a fixed
            // number.
            PathConfig.autoStartFilePick +=1;
            handled = true;
        }
        else if (id == R.id.action_changesize0) {
            // Cycles presets 0 through 6. From screenMode 2 the next preset is 3, and from 6 it
            // wraps to 0.
            int newWindowConfig = EchoState.interpreter.screenMode + 1;
            // wrap around past the last preset
            if (newWindowConfig > 6) {
                newWindowConfig = 0;
            }
            WindowSizer.applyLayoutPreset(newWindowConfig);
            // The toast shows the preset number just applied.
            Toast.makeText(activity, "setRenderConfig " + newWindowConfig, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.action_change_datafile1) {
            // Both datafile items set identical mode and link settings and differ only in
            // autoStartFilePick, 92 here and 56 below, before reloading.
            PathConfig.autoStartFilePick = 92;
            PathConfig.autoStartEngineCode = 1;
            PathConfig.followLinks = true;
            // The PathConfig fields above are written whether or not an engine exists.
            // shutdownEngine runs only when one does.
            if (EngineState.nativeEngine != null) {
                EngineState.nativeEngine.shutdownEngine();
            }
            handled = true;
        }
        else if (id == R.id.action_change_datafile2) {
            PathConfig.autoStartFilePick = 56;
            PathConfig.autoStartEngineCode = 1;
            PathConfig.followLinks = true;
            if (EngineState.nativeEngine != null) {
                EngineState.nativeEngine.shutdownEngine();
            }
            handled = true;
        }
        else if (id == R.id.action_aboutApp) {
            activity.startActivity(new Intent(activity, AboutThunderwordActivity.class));

            handled = true;
        }
        else if (id == R.id.action_AppErrorLog) {

            Intent LogIntent = new Intent(activity, LogViewActivity.class);
            activity.startActivity(LogIntent);
            AsyncFileLogger.stripPackage("[startActivity] startActivity apperror.LogViewActivity");

            handled = true;
        }
        else if (id == R.id.action_kill_app) {
            // The event is posted on the calling thread before the stop thread is started.
            org.greenrobot.eventbus.EventBus.getDefault().post(
                new StoryLoadedEvent());
            // Captured as a final local so the runnable can use it after handleMenuItem has
            // returned.
            final Context context = activity.getApplicationContext();
            Thread stopper = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The 200 ms pause runs on this separate thread, so the UI thread is not
                    // blocked and returns from handleMenuItem at once.
                    ThreadSleeper.sleep(200L);

                    AsyncFileLogger.warn("[stopApp] issuing stop " + Thread.currentThread());
                    AppCommands.handleCommand(context, 10);
                }
            });
            stopper.setName("StopThread");
            stopper.start();
        }
        // A separate if, checked after the else-if chain. It shows the overlay but leaves handled
        // false.
        if (id == R.id.action_pick_activity) {

            // If this id is absent from the activity's layout, the overlay method receives null
            // and does nothing.
            View layoutContent = activity.findViewById(R.id.verybottom_layoutOverlay0);
            PickActivityOverlay.showPickActivityOverlay(layoutContent, activity);
        }

        return handled
        ;
    }
}
