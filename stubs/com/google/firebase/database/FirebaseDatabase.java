package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Firebase Realtime Database (a hosted service that is not rebuilt here): what the
 * app writes is kept in memory, by path. getReference(path) is the app's call for a reference.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Every value written, keyed by its slash-separated path, e.g. "storyhash/stories/&lt;hash&gt;". */
    public final Map<String, Object> values = new ConcurrentHashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
