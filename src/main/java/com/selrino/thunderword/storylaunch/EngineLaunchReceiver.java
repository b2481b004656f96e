package com.selrino.thunderword.storylaunch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderword.config.PathConfig;

import java.io.File;

/**
 * Receives the app's own "interactivefiction.engine.automatch" launch broadcast
 * (LaunchBroadcasts.launchStory): finds the story by its SHA-256 key ("datapick") or its "path",
 * sets the engine code and the story screen pick, and launches it through StoryLauncher.
 */
public class EngineLaunchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        String dataPick = intent.getStringExtra("datapick");
        String path = intent.getStringExtra("path");
        StoryLauncher.StoryFileInfo info = new StoryLauncher.StoryFileInfo();
        if (dataPick != null) {
            info = StoryLauncher.resolveStoryFile(appContext, dataPick);
        }
        if (info.storyFile == null && path != null) {
            info = StoryLauncher.describeStoryFile(appContext, path);
        }
        AsyncFileLogger.info("[EngineLaunchReceiver] datapick " + dataPick + " path " + path + " resolved " + info.storyFile + " engine " + info.engineCode);

        int engineCode = intent.getIntExtra("enginecode", info.engineCode);
        if (engineCode >= 0) {
            PathConfig.autoStartEngineCode = engineCode;
        }
        if (intent.hasExtra("activitycode")) {
            PathConfig.selectedIndex = intent.getIntExtra("activitycode", -1);
        }

        File storyFile = info.storyFile;
        if (storyFile == null) {
            // an unknown key or path: launchStoryFile gives the code's own not-found message
            storyFile = new File(path != null ? path : "/" + dataPick);
        }
        StoryLauncher.launchStoryFile(context, storyFile);
    }
}
