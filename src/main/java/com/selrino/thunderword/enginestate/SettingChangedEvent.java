package com.selrino.thunderword.enginestate;

import java.io.File;

/**
 * "EventEngineStoryStopLoadChange": stop the running story, then launch storyFile (null: only stop).
 */
public class SettingChangedEvent {

    public final int reason;
    public final int action;
    public final int flags;
    public final File storyFile;

    public SettingChangedEvent(int reason, int action, int flags, File storyFile) {
        this.reason = reason;
        this.action = action;
        this.flags = flags;
        this.storyFile = storyFile;
    }
}
