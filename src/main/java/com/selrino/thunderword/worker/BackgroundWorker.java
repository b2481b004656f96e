/*
 * Runs story searches and asset logging on a dedicated HandlerThread: start creates the thread and
 * publishes its Handler in AppGlobals.scanHandler, and every message it receives goes to
 * dispatchMessage. The message code picks the task, and code 4 is redirected by Paths.pathVersion.
 * A MediaStoreIndexer is created on first need and kept for later messages. An exception from any
 * task is logged and, when crash reporting is on, reported, so a failing message does not end the
 * thread.
 */
package com.selrino.thunderword.worker;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.firebase.crash.FirebaseCrash;
import com.selrino.AppGlobals;
import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.assets.AssetUtils;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.prefs.Flag;
import com.selrino.prefs.MediaStoreIndexer;
import com.selrino.prefs.StoryFiles;
import com.selrino.thunderword.config.Paths;

import org.greenrobot.eventbus.EventBus;

public class BackgroundWorker {


    protected Context context;
    protected MediaStoreIndexer searcher = null;


    public void start(Context context) {
        this.context = context;
        // Calling start again creates another thread and replaces scanHandler with a handler on
        // the new thread.
        HandlerThread handlerThread =  new HandlerThread("BackgroundWorker");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        AppGlobals.scanHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                BackgroundWorker.this.dispatchMessage(msg);
            }
        };
    }


    public void dispatchMessage(Message msg) {

        AsyncFileLogger.stripPackage("[backgroundWorker] " + msg.toString() + " " + Thread.currentThread());

        int msgCode = msg.what;
        // pathVersion 0 sends code 4 to the StoryFiles search (1); any other value, such as the
        // default 1, sends it to the MediaStore scan (3).
        int searchCode = (Paths.pathVersion == 0 ? 1 : 3);
        // code 4 selects the search method by path version
        if(msgCode == 4) msgCode = searchCode;

        try {
            switch (msgCode) {
                case 1:
                    StoryFiles.searchInBackground(context);
                    break;
                case 2:
                    logStarterCsvList();
                    break;
                case 3:
                    if(this.searcher == null) this.searcher = new MediaStoreIndexer();
                    this.searcher.scanExternalStorage(context);
                    // Flag(false) is posted after the external-storage scan and Flag(true) after
                    // the query and observer registration, bracketing the MediaStore work.
                    EventBus.getDefault().post(new Flag(false));
                    // A false result is only reported, when crash reporting is enabled, and the
                    // observer is still registered after it.
                    boolean foundAll = this.searcher.queryMediaStoreSince(context, 0, true);
                    if(!foundAll) if (AppGlobals.crashReportingEnabled) {
                        FirebaseCrash.report(new RuntimeException("searchMediaStoreForStories errorA"));
                    }
                    this.searcher.registerMediaObserver(context);
                    EventBus.getDefault().post(new Flag(true));
                    break;
                case 5:
                    if(this.searcher == null) this.searcher = new MediaStoreIndexer();
                    // msg.obj must be a String path; any other type throws a ClassCastException,
                    // which the catch below logs.
                    this.searcher.scanPath(context, (String) msg.obj);
                    break;
            }
        }catch(Exception ex) {
            // msgCode holds the code after remapping, so a code 4 message is logged as 1 or 3.
            AsyncFileLogger.logException("[BackgroundWorker] exception, APP LOG error entry "+ErrorLog.log(10,"BW",1,"BackgroundWorker_EXCEPTION",""+msgCode,null,null),ex);
            if(AppGlobals.crashReportingEnabled) FirebaseCrash.report(ex);
        }

    }


    /**
     * Reads the starter CSV asset and logs its whole content in a single entry.
     */
    public synchronized void logStarterCsvList() {
        String entry = AssetUtils.readAsset(this.context, "storylists/story_download_list_starter0.csv");
        AsyncFileLogger.stripPackage("listCSV " + entry);
    }

}
