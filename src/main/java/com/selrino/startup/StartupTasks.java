package com.selrino.startup;

import android.content.Context;
import android.util.Log;

import com.selrino.AppGlobals;
import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.storyfinding.StoryFinder;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.SharedState;
import com.selrino.thunderword.config.Paths;
import com.selrino.thunderword.config.StorageDefaults;
import com.selrino.thunderword.config.WindowSizer;
import com.selrino.thunderword.outsideapps.OutsideApps;
import com.selrino.thunderword.worker.BackgroundWorker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StartupTasks {
    public static void runStartup(Context ctx) {
        WindowSizer.applyLayoutPreset(4);
        new BackgroundWorker().start(ctx);

        // Only posts a delayed message when allowed, so this returns without waiting for the scan.
        scheduleFileScan(ctx);
        OutsideApps.refresh(ctx);
        StoryFinder.refresh(ctx);
    }


    public static void scheduleFileScan(Context ctx) {
        String tag = "[storyFiles]";

        // only schedule the delayed file scan when the flag allows it
        boolean permissionsReady = SharedState.storagePermissionConfirmed;

        if (permissionsReady) {
            AsyncFileLogger.stripPackage(tag + " sending delayed message to scan files");
            // Posts message 4 with a 1600 ms delay; scanHandler must be set first, or this throws
            // NullPointerException.
            AppGlobals.scanHandler.sendEmptyMessageDelayed(4, 1600);
        } else {
            AsyncFileLogger.warn(tag + " permissions not ready, not scanning files.");
        }
    }

    /**
     * False if either directory can't be written and cleaned, or has too little free space: the
     * blorb directory against minFreeCacheBytes, the profile directory against minFreeSpaceBytes.
     */
    public boolean hasFreeStorage(Context ctx) {
        ErrorLog.log(40, "AS", 6000, String.valueOf(250), "com.selrino.thunderword.experimental", String.valueOf(EngineState.startMillis), null);

        // ensure the directory for files exists
        //File.mkdirs will not throw, but may return false
        File instanceCache = new File(Paths.blorbDir);
        instanceCache.mkdirs();

        // test that the directory is writable
        File testWriteFile = new File(instanceCache, "testFile_" + System.currentTimeMillis() + ".txt");
        // A same-named leftover is removed first, because writeTestFile writes nothing to an
        // existing file.
        if (testWriteFile.exists()) {
            testWriteFile.delete();
        }
        writeTestFile(testWriteFile);
        // The return value of writeTestFile is ignored; the file's existence decides.
        if (!testWriteFile.exists()) {
            return false; // storage is not writeable
        }
        if (!testWriteFile.delete()) {
            return false; // storage is not writeable
        }

        // ensure free space meets minimum threshold
        long freeStorageSpace = instanceCache.getFreeSpace();
        if (freeStorageSpace < StorageDefaults.minFreeCacheBytes) {
            return false;
        }
        // create the default profile directory if necessary

        File defaultProfileDir = new File(Paths.profileDir);
        if (!defaultProfileDir.exists()) {
            // A failed mkdirs shows up as a failed write test below.
            defaultProfileDir.mkdirs();
        }

        // test that the directory is writable
        testWriteFile = new File(defaultProfileDir, "testFile_" + System.currentTimeMillis() + ".txt");
        writeTestFile(testWriteFile);
        if (!testWriteFile.exists()) {
            return false; // storage is not writeable
        }

        if (!testWriteFile.delete()) {
            return false; // storage is not writeable
        }

        // ensure free space meets minimum threshold
        freeStorageSpace = defaultProfileDir.getFreeSpace();
        if (freeStorageSpace < StorageDefaults.minFreeSpaceBytes) {
            // free space check failed
            return false;
        }
        return true;
    }

    /**
     * Existing files are left untouched and reported as success; only an IOException gives false,
     * after logging.
     */
    public boolean writeTestFile(File testWriteFile) {
        if (!testWriteFile.exists()) {
            try (FileOutputStream out = new FileOutputStream(testWriteFile)) {
                out.write("test, 1, 2, 3\n".getBytes());
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
                return false;
            }
        }
        return true;
    }
}
