package com.yrek.incant;

import android.content.Context;

import java.io.File;
import java.net.URL;

/**
 * Stand-in for the Incant story browser's story record (outside code no registry serves), with the
 * members the app calls. Downloaded story files are kept as "Incant__" + name in the keep folder.
 */
public class Story {
    private final String name;
    private final String hash;
    private String keepFilePath;

    public Story(String name, String author, String description, String url, String hash, URL image, int group) {
        this.name = name;
        this.hash = hash;
    }

    public String getName(Context context) {
        return name;
    }

    public String getHash() {
        return hash;
    }

    public String getKeepFilePath(Context context) {
        return keepFilePath != null ? keepFilePath : "Incant__" + name + ".blorb";
    }

    public void setKeepFilePath(String keepFilePath) {
        this.keepFilePath = keepFilePath;
    }

    public static File getDownloadKeepDir(Context context) {
        return new File(context.getExternalFilesDir(null), "keep");
    }
}
