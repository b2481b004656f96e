package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for the Firebase SDK's app object (Firebase is a hosted service that cannot be had here).
 * It only remembers the application context it was initialised with.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }
}
