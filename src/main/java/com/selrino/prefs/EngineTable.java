package com.selrino.prefs;

import android.util.SparseArray;

/**
 * Engine codes and names. groupIds / groupNames are parallel story groups by engine code: index 0
 * stands for all stories (the negative code that StoryFiles.listStoryHashes reads as "any"), the
 * others are one format each, named as FormatIdentity.engineCodeToFormat names them.
 * engineNames maps an engine code to the base name of its native library (lib<name>.so); key 2,
 * Git, is the fallback for a code with no engine of its own.
 */
public class EngineTable {
    public static final int[] groupIds = {-1, 99, 199, 98, 202, 201, 800, 900, 1000, 1001, 500, 700, 1100};

    public static final String[] groupNames = {"All", "Glulx", "Z-Machine", "blorb", "TADS 3", "TADS 2",
            "Hugo", "Magnetic Scrolls", "Alan 2", "Alan 3", "Level9", "Squiffy", "Quest"};

    public static final SparseArray<String> engineNames = new SparseArray<>();

    static {
        engineNames.put(1, "glulxe");
        engineNames.put(2, "git");
        engineNames.put(100, "bocfel");
        engineNames.put(101, "frotz");
        engineNames.put(102, "nitfol");
        engineNames.put(99, "git");
        engineNames.put(199, "bocfel");
    }
}
