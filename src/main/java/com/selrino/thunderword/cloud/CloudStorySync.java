/*
 * Uploads story records to a Firebase Realtime Database under the "storyhash" reference after
 * anonymous sign-in, driven by EventBus events. The constructor registers the object on EventBus
 * and opens the "databaseStories" preferences. startAuthListener must run before signInAndConnect,
 * which attaches the listener it built, gets the reference and starts sign-in. StoryFileRecord
 * events go to "stories/<hash>", and StoryOpeningRecord events for eight listed hashes go to
 * "storyopening/<hash>/<windowId>". The volatile signedIn flag, set from the auth callbacks, gates
 * every upload, and a timestamp stored per item in preferences stops the same item from being sent
 * twice.
 */
package com.selrino.thunderword.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.selrino.apphelpersa.logging.AsyncFileLogger;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CloudStorySync
{
    public Context context = null;
    SharedPreferences prefs = null;
    SharedPreferences.Editor prefsEditor = null;

    FirebaseAuth.AuthStateListener authListener;

    /**
     * Written from the Firebase auth callbacks and read from EventBus worker threads; volatile
     * makes each write visible to those threads.
     */
    volatile boolean signedIn = false;

    FirebaseDatabase database;
    DatabaseReference dbRef;


    public CloudStorySync(Context context)
    {
        this.context = context;

        // Registering here lets events arrive before sign-in. While signedIn is false they are
        // dropped without a marker, so the same record is sent if it is posted again later.
        EventBus.getDefault().register(this);

        // Mode 0 keeps the file private to the app. Keys starting with "S" mark sent story files
        // and keys starting with "T" mark sent openings; each value is the send time in
        // milliseconds.
        prefs = context.getSharedPreferences("databaseStories", 0);
        prefsEditor = prefs.edit();
    }

    public void startAuthListener()
    {
        // we use anonymous auth with firebase
        this.authListener = new FirebaseAuth.AuthStateListener()
        {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth)
            {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null)
                {
                    // User is signed in
                    AsyncFileLogger.debug("onAuthStateChanged:signed_in:" + user.getUid());
                    signedIn = true;
                }
                else
                {
                    // User is signed out
                    AsyncFileLogger.debug("onAuthStateChanged:signed_out");
                    signedIn = false;
                }
            }
        };


    }

    /**
     * Returns true at once, because the sign-in result only arrives later in onComplete; the
     * return value does not report success.
     */
    public boolean signInAndConnect(String setFirebaseUrlDev, File configFileCellDevRef)
    {
        database = FirebaseDatabase.getInstance();
        dbRef = database
                .getReference("storyhash");


        // authListener stays null unless startAuthListener ran first.
        FirebaseAuth.getInstance().addAuthStateListener(
                authListener
        );

        FirebaseAuth.getInstance()
                .signInAnonymously()
                .addOnCompleteListener(
                        new OnCompleteListener<Object>()
                {

                    @Override
                    public void onComplete(Task<Object> task)
                    {
                        AsyncFileLogger.debug("signInAnonymously:onComplete:" + task.isSuccessful());

                        // A failed sign-in is only logged, and signedIn keeps whatever value the
                        // auth listener last gave it.
                        if (!task.isSuccessful())
                            AsyncFileLogger.warn("signInAnonymously", task.getException());
                        else
                            signedIn = true;

                    }
                });
        return true;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(StoryFileRecord fileRecord)
    {
        // The marker key uses only the first eight characters of the hash, so hash "abcd1234ef..."
        // gives "Sabcd1234". A hash shorter than eight characters makes substring throw, and two
        // hashes that share a prefix share one marker.
        String storyKey = fileRecord.storyHash.substring(0, 8);
        if (prefs.contains("S" + storyKey))
            AsyncFileLogger.stripPackage("[cloudDB] skip entry into hash, already sent");
        else if (signedIn)
        {
            // The marker is put before setValue and committed with apply, which writes the
            // preferences file in the background.
            prefsEditor.putLong("S" + storyKey, System.currentTimeMillis());

            dbRef.child("stories")
                    .child(fileRecord.storyHash)
                    .setValue(fileRecord)
            ;

            AsyncFileLogger.stripPackage("[cloudDB] added story hash to cloud");

            prefsEditor.apply();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEvent(StoryOpeningRecord storyOpeningRecord)
    {
        // Only openings whose hash equals one of these eight strings are uploaded; any other hash
        // leaves the switch with no effect.
        switch (storyOpeningRecord.hash)
            {
                case "48a74ad3a89ed51ba7f6bf7a03ba7481272ae9fae2b4412f3a3bf09bf0cba6e4":
                case "a5a335fbadeeb838e3e6c69591cf41579c1760230dff0a60b6646326676efd59":
                case "803904f6410b03f922005c3dbdff3a3ebf6a83b44487f37ecddcc3ddad06d58b":
                case "44b23a1abf3c497a31a2911ed925b1feef19e1720d09b5908e0eea82d743002a":
                case "22396289d6d61a7df00430384e6196415cafff88387736881dbdc63238af13c6":
                case "5b4f41929129f3971185e55b6e4e192771af6d1b0c8144c87a32f6a212a70251":
                case "b05fec114ebea2070e76f1f7b1cf09a6a028460d685331571c800c1df59f22fa":
                case "b3ab5ba3c7cd1a14a521abbc6c77c06e0d4f582a101072742530e8a23bc4cba3":
                    if (signedIn)
                    {
                        // The key joins the window id and the hash prefix, so window 3 with prefix
                        // "abcd1234" gives "T3abcd1234". Each window of a story is therefore sent
                        // once.
                        if (prefs.contains("T" + storyOpeningRecord.windowId + storyOpeningRecord.hash.substring(0, 8)))
                            AsyncFileLogger.stripPackage("[cloudDB] skip entry into storyopening, already sent");
                        else
                        {
                            prefsEditor.putLong("T" + storyOpeningRecord.windowId + storyOpeningRecord.hash.substring(0, 8), System.currentTimeMillis());

                            // collapse repeated spaces and newlines
                            storyOpeningRecord.text = storyOpeningRecord.text.replace("\n", " ").replaceAll(" +", " ");
                            // Texts over 1024 characters are cut to their first 1023, so a
                            // 2000-character opening is stored as 1023 characters.
                            if (storyOpeningRecord.text.length() > 1024)
                                storyOpeningRecord.text = storyOpeningRecord.text.substring(0, 1023);

                            // The record was changed in place, so the posted event object also
                            // carries the collapsed, shortened text afterwards.
                            dbRef.child("storyopening")
                                    .child(storyOpeningRecord.hash)
                                    .child(String.valueOf(storyOpeningRecord.windowId))
                                    .setValue(storyOpeningRecord);

                            prefsEditor.apply();
                        }
                    }
                    break;
            }
    }
}
