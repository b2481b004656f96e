/*
 * A flat table that pairs an engine library name with a story path, read two strings at a time.
 */
package com.selrino.thunderword.storylaunch;

/**
 * Stories picked by index (PathConfig.autoStartFilePick) when no path was given: pairs of engine library
 * name and story file path under /sdcard/, up to index 93. The default story path's file comes
 * first; after it the built-in stories' Glulx and Z-code file names repeat in name order, so pick
 * 36 (the start value) runs De_Baron__DU.z8, 56 runs FlexibleWindowsUser1User2Styles0__R15.ulx and
 * 92 runs La_Pietra_della_Luna.gblorb.
 */
public class StoryFileList {

    /**
     * The table holds 94 strings in 47 pairs. Each even index holds the engine name and the next
     * odd index the path, so the picks 36, 56 and 92 named above are the name slots of pairs 18,
     * 28 and 46, with their paths at 37, 57 and 93. After the first pair, a block of eight files
     * repeats five times, and a sixth block stops after six files: 1 + 40 + 6 = 47 pairs. bocfel
     * goes with the .z5 and .z8 files and git with the .ulx and .gblorb ones.
     */
    public static String[] entries = {
            "git", "storyGames0/Flexible_Simple_Graphical_Windows_r05.gblorb",
            "bocfel", "storyGames0/All_Things_Devours__R3.z5",
            "bocfel", "storyGames0/De_Baron__DU.z8",
            "bocfel", "storyGames0/Fate.z8",
            "git", "storyGames0/FlexibleWindowsUser1User2Styles0__R15.ulx",
            "git", "storyGames0/Glk_Chess.gblorb",
            "git", "storyGames0/La_Pietra_della_Luna.gblorb",
            "git", "storyGames0/SpirI7wrak.gblorb",
            "bocfel", "storyGames0/The_Baron__EN.z8",
            "bocfel", "storyGames0/All_Things_Devours__R3.z5",
            "bocfel", "storyGames0/De_Baron__DU.z8",
            "bocfel", "storyGames0/Fate.z8",
            "git", "storyGames0/FlexibleWindowsUser1User2Styles0__R15.ulx",
            "git", "storyGames0/Glk_Chess.gblorb",
            "git", "storyGames0/La_Pietra_della_Luna.gblorb",
            "git", "storyGames0/SpirI7wrak.gblorb",
            "bocfel", "storyGames0/The_Baron__EN.z8",
            "bocfel", "storyGames0/All_Things_Devours__R3.z5",
            "bocfel", "storyGames0/De_Baron__DU.z8",
            "bocfel", "storyGames0/Fate.z8",
            "git", "storyGames0/FlexibleWindowsUser1User2Styles0__R15.ulx",
            "git", "storyGames0/Glk_Chess.gblorb",
            "git", "storyGames0/La_Pietra_della_Luna.gblorb",
            "git", "storyGames0/SpirI7wrak.gblorb",
            "bocfel", "storyGames0/The_Baron__EN.z8",
            "bocfel", "storyGames0/All_Things_Devours__R3.z5",
            "bocfel", "storyGames0/De_Baron__DU.z8",
            "bocfel", "storyGames0/Fate.z8",
            "git", "storyGames0/FlexibleWindowsUser1User2Styles0__R15.ulx",
            "git", "storyGames0/Glk_Chess.gblorb",
            "git", "storyGames0/La_Pietra_della_Luna.gblorb",
            "git", "storyGames0/SpirI7wrak.gblorb",
            "bocfel", "storyGames0/The_Baron__EN.z8",
            "bocfel", "storyGames0/All_Things_Devours__R3.z5",
            "bocfel", "storyGames0/De_Baron__DU.z8",
            "bocfel", "storyGames0/Fate.z8",
            "git", "storyGames0/FlexibleWindowsUser1User2Styles0__R15.ulx",
            "git", "storyGames0/Glk_Chess.gblorb",
            "git", "storyGames0/La_Pietra_della_Luna.gblorb",
            "git", "storyGames0/SpirI7wrak.gblorb",
            "bocfel", "storyGames0/The_Baron__EN.z8",
            "bocfel", "storyGames0/All_Things_Devours__R3.z5",
            "bocfel", "storyGames0/De_Baron__DU.z8",
            "bocfel", "storyGames0/Fate.z8",
            "git", "storyGames0/FlexibleWindowsUser1User2Styles0__R15.ulx",
            "git", "storyGames0/Glk_Chess.gblorb",
            "git", "storyGames0/La_Pietra_della_Luna.gblorb"
    };
}
