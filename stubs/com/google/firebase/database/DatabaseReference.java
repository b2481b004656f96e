package com.google.firebase.database;

/**
 * Stand-in for a database location (see FirebaseDatabase): a(String) is a child location,
 * a(Object) stores a value there.
 */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference a(String child) {
        return new DatabaseReference(database, path + "/" + child);
    }

    public void a(Object value) {
        database.values.put(path, value);
    }
}
