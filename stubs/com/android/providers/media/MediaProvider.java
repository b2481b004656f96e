package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Android's media provider (authority "media"), which a device has and the Robolectric
 * host lacks; the host registers it. It answers queries on the external files table
 * (content://media/external/file) from the files under /sdcard as they are at the time of the query:
 * every file is a non-media row (media_type 0), gets an id the first time it is seen (ids grow, as a
 * device's do) and is dated by its last change. Only "date_added >= ?" of a selection is applied;
 * rows come newest first.
 */
public class MediaProvider extends ContentProvider {
    public static File root = new File("/sdcard");
    private static final Map<String, Long> ids = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (!uri.getPath().startsWith("/external/file")) {
            return null;
        }
        List<File> files = new ArrayList<>();
        collect(root, files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long since = selection != null && selection.contains("date_added") && args != null ? Long.parseLong(args[args.length - 1]) : 0;
        MatrixCursor cursor = new MatrixCursor(projection);
        synchronized (ids) {
            for (int i = files.size() - 1; i >= 0; i--) {
                if (!ids.containsKey(files.get(i).getPath())) {
                    ids.put(files.get(i).getPath(), (long) ids.size() + 1);
                }
            }
            for (File file : files) {
                long added = file.lastModified() / 1000;
                if (added < since) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int k = 0; k < projection.length; k++) {
                    switch (projection[k]) {
                        case "_data": row[k] = file.getPath(); break;
                        case "_size": row[k] = file.length(); break;
                        case "_display_name": case "title": row[k] = file.getName(); break;
                        case "date_added": case "date_modified": row[k] = added; break;
                        case "_id": row[k] = ids.get(file.getPath()); break;
                        case "mime_type": row[k] = null; break;
                        default: row[k] = 0;
                    }
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list != null) {
            for (File file : list) {
                if (file.isDirectory()) {
                    collect(file, out);
                } else {
                    out.add(file);
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
