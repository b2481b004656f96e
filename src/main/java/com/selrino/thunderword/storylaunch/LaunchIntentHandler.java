/*
 * Handles an incoming launch Intent. It accepts only intents newer than the last one handled,
 * reads the engine and launch codes from the extras, and passes them to
 * StoryLauncher.prepareEngine. The result decides whether to flag a pending story interruption and
 * show the engine interruption overlay, to post IndexHolder(106) on EventBus, or to do both.
 * dispatchLaunch uses the codes stored by processIncomingIntent; until an intent is accepted, both
 * codes stay -1.
 */
package com.selrino.thunderword.storylaunch;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderword.a.IndexHolder;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.userinterface.OverlayView;

import org.greenrobot.eventbus.EventBus;

public class LaunchIntentHandler
{
    protected Context context = null;
    protected ViewGroup rootView = null;

    protected int launchCode = -1;
    protected int engineCode = -1;

    public LaunchIntentHandler(Context context, ViewGroup rootView)
    {
        this.rootView = rootView;
        this.context = context;
    }

    public void processIncomingIntent(Intent intent)
    {
        AsyncFileLogger.stripPackage("[CodeChangeF] really, this was my mistake?");
        if (intent == null)
            AsyncFileLogger.stripPackage("[auto][engineUnload][engineStop][enginePrep][outsideApp][storyFile][startActivity][activityPrep][storyActivity] processIncomingIntentParameters, intent null");
        else
        {
            long launchedWhen = intent.getLongExtra("launchInitiatedWhen", 0);
            // PathConfig.lastScanTime acts as a once-only guard. With lastScanTime at 500, an
            // intent stamped 500 is skipped, while one stamped 600 is handled and raises it to
            // 600. An intent without the extra reads 0 and is skipped unless lastScanTime is
            // negative.
            if (launchedWhen > PathConfig.lastScanTime)
            {
                AsyncFileLogger.stripPackage("[auto][engineUnload][engineStop][enginePrep][outsideApp][storyFile][storyActivity][startActivity] processIncomingIntentParameters, found intent for Launch, when: " + launchedWhen);

                PathConfig.lastScanTime = launchedWhen;

                // A missing extra leaves the code at -1, and that -1 is passed to prepareEngine as
                // is.
                engineCode = intent.getIntExtra("enginecode", -1);
                launchCode = intent.getIntExtra("launchCode", -1);

                dispatchLaunch();
            }
            else
                AsyncFileLogger.warn("[auto][engineUnload][engineStop][enginePrep][outsideApp][storyFile][storyActivity][startActivity] processIncomingIntentParameters, found intent for Launch, SKIPPING, older, when: " + launchedWhen);
        }

    }

    public void dispatchLaunch()
    {
        AsyncFileLogger.stripPackage("[CodeChangeE] well, this is a spot!");

        // A result of 1 shows the overlay, 2 posts the event and 3 does both; any other result
        // does nothing.
        switch (StoryLauncher.prepareEngine(engineCode, launchCode, this.context))
        {
            case 1:

                Preferences.storyInterruptionPending = true;

                // Without a root view the pending flag is still set, but no overlay is shown.
                if (rootView != null)
                {
                    ViewGroup targetView = rootView.findViewById(R.id.verybottom_layoutOverlay0);
                    if (targetView == null)
                        AsyncFileLogger.error("!!!!!!!!!!!!!!!!!!!!!!! MISSING TARGET VIEW?");

                    OverlayView.showEngineInterruptionOverlay(targetView);
                }
                else
                   AsyncFileLogger.error("[CodeChangeE] well, this is a spot! rootView0 is null A");


                break;

            case 2:
                EventBus.getDefault().post(new IndexHolder(106));
                break;


            case 3:

                Preferences.storyInterruptionPending = true;

                if (rootView != null)
                {
                    ViewGroup targetView = rootView.findViewById(R.id.verybottom_layoutOverlay0);
                    if (targetView == null)
                        AsyncFileLogger.error("!!!!!!!!!!!!!!!!!!!!!!! MISSING TARGET VIEW?");

                    OverlayView.showEngineInterruptionOverlay(targetView);
                }
                else
                    AsyncFileLogger.error("[CodeChangeE] well, this is a spot! rootView0 is null B");

                EventBus.getDefault().post(new IndexHolder(106));
                break;

            default:
                break;
    }
}


}
