package com.selrino.thunderecho.commands;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrino.apphelpersa.logging.AsyncFileLogger;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the app's own "interactivefiction.enginemeta.close" broadcast (LaunchBroadcasts
 * sendCloseEngine, the control panel's unload and teardown buttons) and runs it as a command code:
 * 4000 unloads the engine; with the "xyzzy" extra (end of session) 4010 also closes the app.
 */
public class EngineCloseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int code = intent.hasExtra("xyzzy") ? 4010 : 4000;
        AsyncFileLogger.info("[engineUnload] close request from " + intent.getStringExtra("sender") + " code " + code);
        EventBus.getDefault().post(new TokenValue(code, "close"));
    }
}
