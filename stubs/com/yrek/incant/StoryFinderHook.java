package com.yrek.incant;

import android.content.Context;

/**
 * Stand-in for the Incant story browser's story-finder hook (outside code no registry serves): the
 * app installs its own finder in finder and has it load with load(Context).
 */
public abstract class StoryFinderHook {
    public static StoryFinderHook finder;

    public abstract void load(Context context);
}
