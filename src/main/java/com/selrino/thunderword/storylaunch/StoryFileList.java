package com.selrino.thunderword.storylaunch;

/**
 * Stories picked by index (PathConfig.maxDepth) when no path was given: pairs of engine library
 * name and story file path under /sdcard/.
 */
public class StoryFileList {

    public static String[] entries = {
            "git", "storyGames0/Flexible_Simple_Graphical_Windows_r05.gblorb"
    };
}
