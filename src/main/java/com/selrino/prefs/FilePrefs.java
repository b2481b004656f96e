package com.selrino.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class FilePrefs {
    /**
     * Returns the file whose path is stored under fileKey, or null if none is stored or it no longer exists.
     */
    public static File getStoredFile(Context context, String fileKey) {
        SharedPreferences pref;
        String path;

        // Paths live in the preferences file named by StoryConfig.sha256ToFileKey.
        pref = context.getSharedPreferences(StoryConfig.sha256ToFileKey, Context.MODE_PRIVATE);
        path = pref.getString(fileKey, null);

        if (path != null) {
            File file = new File(path);
            if (!file.exists()) {
                // The stored path is not removed, so later calls check it again.
                file = null;
            }
            return file;
        } else {
            return null;
        }
    }
}
