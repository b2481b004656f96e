package com.selrino.storyfinding;

import android.content.Context;

import com.selrino.apphelpersa.assets.AssetUtils;
import com.selrino.startup.StartupTasks;
import com.yrek.incant.StoryCatalog;

/**
 * The app's story finder for the story browser. StoryFindingHelper installs it as the browser's
 * finder; loading fills the story catalog from the starter catalog CSV asset.
 */
public class StoryFinder extends com.yrek.incant.StoryFinderHook {
    public static final String catalogAsset = "storylists/story_download_list_starter0.csv";

    /**
     * Loads the catalog: every line after the CSV header is one entry.
     */
    @Override
    public void load(Context context) {
        StoryCatalog.csv.entries.clear();
        String text = AssetUtils.readAsset(context, catalogAsset);
        if (text == null) {
            return;
        }
        String[] lines = text.split("\n");
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].trim().isEmpty()) {
                StoryCatalog.csv.entries.add(StoryCsvEntry.fromCsvLine(lines[i]));
            }
        }
    }

    /**
     * At app start: installs the finder and loads the catalog once per process.
     */
    public static void refresh(Context context) {
        StoryFindingHelper.initialize(context);
    }

    /**
     * Starts a story scan the way the app schedules one (storage permission confirmed).
     */
    public static void startSearch(Context context) {
        StartupTasks.scheduleFileScan(context);
    }
}
