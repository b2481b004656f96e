package com.selrino.thunderword.outsideapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderecho.EchoFlags;

/** Receiver for outside broadcasts sent to us via Intent. */
public class ThunderwordOutsideAppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AsyncFileLogger.stripPackage("ThunderwordOutsideAppReceiver got onReceive action "
                + intent.getAction());
        // String.valueOf turns a missing action into "null", which is ignored like other actions.
        switch (String.valueOf(intent.getAction())) {
            case "interactivefiction.userinterface.textfictionremotereply":
                // Enable echo mode.
                EchoFlags.active = true;
                break;
        }
    }
}
