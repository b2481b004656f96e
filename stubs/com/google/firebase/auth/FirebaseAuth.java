package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase sign-in (a hosted service that is not rebuilt here). Signing in is anonymous
 * and local: it makes one user with a random id and tells the auth-state listeners. Member names are
 * the ones the app calls: a_2 is the auth-state listener, a(listener) adds one, c() signs in.
 */
public class FirebaseAuth {

    /** Told the signed-in state when added and on every sign-in. */
    public interface a_2 {
        void a(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final List<a_2> listeners = new CopyOnWriteArrayList<>();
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

    public void a(a_2 listener) {
        listeners.add(listener);
        listener.a(this);
    }

    /** Anonymous sign-in; the task completes with the user. */
    public Task<Object> c() {
        synchronized (this) {
            if (currentUser == null) {
                currentUser = new FirebaseUser(UUID.randomUUID().toString());
            }
        }
        for (a_2 listener : listeners) {
            listener.a(this);
        }
        return Tasks.forResult((Object) currentUser);
    }
}
