package com.selrino.thunderword.outsideapps;

import android.content.Context;
import android.content.Intent;
import com.selrino.thunderecho.EchoState;

public class EngineStateSender {
    /** Broadcasts the engine state to outside apps. Unknown states send no Intent. */
    public static boolean sendEngineState(Context context, int engineState) {
        Intent intent = null;
        switch(engineState) {
            case 1:
                intent = new Intent("com.selrino.thunderword" +
                        ".outsideshare.ENGINE_STATE");
                intent.putExtra("engineStateCode", 100);
                break;
            case 2:
                intent = new Intent("com.selrino.thunderword" +
                        ".outsideshare.ENGINE_STATE");
                intent.putExtra("engineStateCode", 201);
                break;
        }
        // Any state other than 1 or 2 leaves intent null and returns without broadcasting; the
        // method returns true on every path.
        if (intent == null) {
            return true;
        }

        // Story hash and engine are added only while an interpreter and a launch request are set;
        // otherwise only the state code and sender go out.
        if (EchoState.interpreter != null) {
            intent.putExtra("story_sha256", EchoState.interpreter.storyHash);
        }
        if (EchoState.lastFlags != null) {
            intent.putExtra("story_engine", EchoState.lastFlags.engineCode);
        }
        intent.putExtra("sender", "com.selrino.thunderword.experimental");
        if (intent != null) {
            context.sendBroadcast(intent);
        }
        return true;
    }
}
