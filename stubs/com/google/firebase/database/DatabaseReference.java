package com.google.firebase.database;

/**
 * Stand-in for a database location (see FirebaseDatabase): child(String) is a child location,
 * setValue(Object) stores a value there.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(database, path + "/" + child);
    }

    public void setValue(Object value) {
        database.values.put(path, value);
    }
}
