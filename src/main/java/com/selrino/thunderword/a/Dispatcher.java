package com.selrino.thunderword.a;

import android.content.Context;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.storylaunch.StoryLauncher;

import java.io.File;

/**
 * Process user commands received from UI components.
 */
public class Dispatcher {

    /**
     * Dispatch user commands from the UI to appropriate engine systems.
     *
     * @param commandType Type of command: 100 purges all images, 1000 loads a story file
     * @param payload Context and file used when loading a story
     */
    public static void dispatch(int commandType, LoadRequest payload) {
        // Unknown command types are ignored.
        switch (commandType) {
            case 1000:
                // Type 1000 needs a non-null payload. Type 100 never reads it, so null is allowed
                // there.
                StoryLauncher.launchStoryFile(payload.context, payload.file);
                break;
            case 100:
                AsyncFileLogger.stripPackage("[imageView] set requestGlkImagesAllPurgeFlag");
                // Only raises a flag; no images are removed during this call.
                EchoState.interpreter.purgeImagesPending = true;
                break;
        }
    }

    /**
     * Fields are package-private and read directly by dispatch.
     */
    public static class LoadRequest {
        Context context;
        File file;

        public LoadRequest(Context context, File file) {
            this.context = context;
            this.file = file;
        }
    }
}
