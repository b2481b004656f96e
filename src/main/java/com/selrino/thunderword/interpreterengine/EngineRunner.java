package com.selrino.thunderword.interpreterengine;

import android.content.Context;

/**
 * Held in EngineState.engineRunner while Settings.debugOverlay is on; it keeps the service's
 * application context for the engine debug overlay.
 */
public class EngineRunner {

    public final Context context;

    public EngineRunner(Context context) {
        this.context = context;
    }
}
