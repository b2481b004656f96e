/*
 * Supplies collection-widget rows from a list of file-name and format pairs. onCreate and
 * onDataSetChanged rebuild that list from the story index, and getCount and getViewAt read it by
 * position. rows is the only state these callbacks share.
 */
package com.selrino.thunderword;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selrino.prefs.FormatIdentity;
import com.selrino.prefs.StoryFiles;
import com.selrino.thunderword.experimental.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows for the widget service: the stories the app has found, one row each with the story's file
 * name and its format.
 */
public class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context context;
    private final List<String[]> rows = new ArrayList<>();

    public WidgetViewsFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
        // Filling here makes getCount correct before any change notice arrives.
        onDataSetChanged();
    }

    @Override
    public void onDataSetChanged() {
        rows.clear();
        // both lists filter the same index slots, so element i of each is the same story
        String[] hashes = StoryFiles.listStoryHashes(context, -1);
        int[] codes = StoryFiles.listStoryCodes(context, -1);
        for (int i = 0; i < hashes.length; i++) {
            String path = StoryFiles.getIndexEntry(context, hashes[i]);
            // Hashes with no index path are skipped, so a row's position need not equal its hash
            // index.
            if (path != null) {
                rows.add(new String[] { new File(path).getName(), FormatIdentity.engineCodeToFormat(codes[i]) });
            }
        }
    }

    @Override
    public void onDestroy() {
        rows.clear();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.thunderword_widget_relative0);
        // position must be below getCount, or the list throws.
        row.setTextViewText(R.id.insideframe_textview0, rows.get(position)[0]);
        row.setTextViewText(R.id.insideframe_textview1, rows.get(position)[1]);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, and hasStableIds is false, because ids shift whenever rows
        // are rebuilt.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
