package com.selrino.thunderword.storylaunch;

import android.content.Intent;
import android.view.ViewGroup;

/**
 * Posted by a story activity when it starts, with its launch intent and root view; the engine
 * service hands it to LaunchIntentHandler.
 */
public class EventActivityStart {

    public final Intent intent;
    public final ViewGroup rootView;

    public EventActivityStart(Intent intent, ViewGroup rootView) {
        this.intent = intent;
        this.rootView = rootView;
    }
}
