package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase sign-in (a hosted service that is not rebuilt here). Signing in is anonymous
 * and local: it makes one user with a random id and tells the auth-state listeners.
 */
public class FirebaseAuth {

    /** Told the signed-in state when added and on every sign-in. */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    /** Anonymous sign-in; the task completes with the user. */
    public Task<Object> signInAnonymously() {
        synchronized (this) {
            if (currentUser == null) {
                currentUser = new FirebaseUser(UUID.randomUUID().toString());
            }
        }
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(this);
        }
        return Tasks.forResult((Object) currentUser);
    }
}
