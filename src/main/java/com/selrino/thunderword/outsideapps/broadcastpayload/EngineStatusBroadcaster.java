/*
 * Turns each EngineEvent posted on the default EventBus into a broadcast Intent with the
 * configured action, numbered by a running count and carrying the event code, the enabled flag,
 * the engine start time and, when present, the story hash and engine code.
 */
package com.selrino.thunderword.outsideapps.broadcastpayload;

import android.content.Context;
import android.content.Intent;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.interpreterengine.EngineEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EngineStatusBroadcaster
{
    public int sentCount = 0;

    private final Context context;
    public String action = "com.selrino.thunderword.enginestatus.RUNNING_STATUS";


    /**
     * Registers on the bus at once, so events posted after construction are broadcast right away,
     * on the posting thread.
     */
    public EngineStatusBroadcaster(Context context, String _action)
    {
        this.context = context;
        action = _action;
        EventBus.getDefault().register(this);
    }


    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(EngineEvent awareEvent)
    {
        // Counted before sending, so the first broadcast carries index 1.
        sentCount += 1;

        AsyncFileLogger.info("[RUNNING_STATUS][shareEngineStatus] BroadcastEngineRunningStatus out #" + sentCount
                + " stateCode " + awareEvent.code + " appStartWhen " + EngineState.startMillis);

        final Intent intent = new Intent(action);

        intent.putExtra("stateCode", awareEvent.code);
        intent.putExtra("index", sentCount);
        intent.putExtra("clearIfPresent", awareEvent.enabled);

        intent.putExtra("appStartWhen", EngineState.startMillis);
        intent.putExtra("sender", "com.selrino.thunderword.experimental");

        // Each of these extras is left out, not set to null, when its source object is missing.
        if (EchoState.interpreter != null) { intent.putExtra("story_sha256", EchoState.interpreter.storyHash); }
        if (EchoState.lastFlags != null) { intent.putExtra("story_engine", EchoState.lastFlags.engineCode); }

        context.sendBroadcast(intent);
    }
}
