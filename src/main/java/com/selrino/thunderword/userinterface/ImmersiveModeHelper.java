package com.selrino.thunderword.userinterface;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderword.NetworkPorts;

/**
 * Sets system bar visibility and the activity background from values in NetworkPorts.
 */
public class ImmersiveModeHelper {

    // This snippet hides the system bars.
    public static void hideSystemUi(Window theWindow) {
        // Below API 19 this does nothing, because SYSTEM_UI_FLAG_IMMERSIVE first exists there.
        int apiLevelSupportMinimum = 19;
        if (Build.VERSION.SDK_INT >= apiLevelSupportMinimum) {
            AsyncFileLogger.info("[activityImmersive] hideSystemUI");
            // Set the IMMERSIVE flag.
            // Set the content to appear under the system bars so that the content
            // doesn't resize when the system bars hide and show.
            Window hidOceanUi = theWindow;
            View decorView = hidOceanUi.getDecorView();

            int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE; // only if sdk 19

            decorView.setSystemUiVisibility(systemUiFlags);
        }
    }

    // This snippet shows the system bars. It does this by removing all the flags
    // except for the ones that make the content appear under the system bars.
    public static void showSystemUi(Window theWindow) {
        // Below API 16 this does nothing. These layout flags first exist at that level.
        int apiLevelSupportMinimum = 16;
        if (Build.VERSION.SDK_INT >= apiLevelSupportMinimum) {
            AsyncFileLogger.info("[activityImmersive] showSystemUI");
            View decorView = theWindow.getDecorView();
            int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                       | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                       | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            decorView.setSystemUiVisibility(systemUiFlags);
        }
    }

    public static void applyImmersiveMode(Window theWindow, boolean enabled) {
        // With 5200, bars are only shown, and only when enabled is false. 5201 and 5202 hide them
        // whatever enabled is. Any other value leaves the bars alone.
        switch (NetworkPorts.immersiveModeCode) {
            case 5200: {
                if (!enabled) {
                    showSystemUi(theWindow);
                }
                break;
            }
            case 5201: {
                hideSystemUi(theWindow);
                break;
            }
            case 5202: {
                hideSystemUi(theWindow);
                break;
            }
            default: {
                break;
            }
        }
    }

    public static void applyBackgroundColor(View theActivityView0) {
        if (theActivityView0 != null) {
            // A null view or any other activityBackgroundColorCode value leaves the background unchanged.
            switch (NetworkPorts.activityBackgroundColorCode) {
                case 12000: {
                    theActivityView0.setBackgroundColor(Color.TRANSPARENT);
                    break;
                }
                case 12001: {
                    theActivityView0.setBackgroundColor(Color.BLACK);
                    break;
                }
                case 12002: {
                    theActivityView0.setBackgroundColor(Color.WHITE);
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }



}
