package com.yrek.incant;

import android.content.Context;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.storyfinding.StoryCsvEntry;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Incant story browser's catalog (outside code no registry serves): csv holds the
 * catalog rows that the app's story finder loads, loader turns them into stories.
 */
public class StoryCatalog {
    public static final StoryCatalog loader = new StoryCatalog();
    public static final Csv csv = new Csv();

    public void loadStories(ArrayList<Story> stories, Csv csv, Context context) {
        for (StoryCsvEntry entry : csv.entries) {
            stories.add(new Story(entry.getStoryName(), entry.author, entry.description, "", entry.hash, null, 0));
        }
    }

    public static class Csv {
        public final List<StoryCsvEntry> entries = new ArrayList<>();

        public void saveCsv(Context context, String path) {
            try (Writer out = new FileWriter(path)) {
                out.write(StoryCsvEntry.HEADER + "\n");
                for (StoryCsvEntry entry : entries) {
                    out.write(entry.toCsvLine() + "\n");
                }
            } catch (IOException e) {
                AsyncFileLogger.error("[StoryCatalog] can't write " + path, e);
            }
        }
    }
}
