package com.selrino.thunderword.outsideapps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.prefs.StoryFiles;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.story.StoryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The outside engine-provider apps: installed packages that receive the engine-meta broadcasts.
 * They are kept in EchoState.entries, keyed by package name, each a StoryInfo whose packageName is the
 * package (as EchoState.currentEntry carries it).
 */
public class OutsideApps {

    public static final String PROVIDER_ACTION = "interactivefiction.enginemeta.runstory";

    public static final String SHARE_ACTION = "interactivefiction.enginemeta.storydatabase";

    /** Forgets the known providers and looks for them again. */
    public static int refresh(Context context) {
        synchronized (EchoState.lock) {
            EchoState.entries.clear();
            EchoState.ready = false;
        }
        return scan(context);
    }

    /** Adds each installed package with a receiver for the engine-meta broadcasts. */
    public static int scan(Context context) {
        List<ResolveInfo> found = context.getPackageManager().queryBroadcastReceivers(new Intent(PROVIDER_ACTION), 0);
        synchronized (EchoState.lock) {
            for (ResolveInfo resolved : found) {
                String pkg = resolved.activityInfo.packageName;
                if (!EchoState.entries.containsKey(pkg)) {
                    StoryInfo provider = new StoryInfo();
                    provider.packageName = pkg;
                    EchoState.entries.put(pkg, provider);
                }
            }
            EchoState.count = EchoState.entries.size();
            EchoState.ready = true;
        }
        AsyncFileLogger.info("[outsideApp][scan] engine providers: " + EchoState.entries.keySet());
        return EchoState.count;
    }

    /**
     * Shares the index of found stories of one engine code (negative: all) with each known
     * provider, or with any receiver of the action while none is known.
     *
     * @return the number of stories sent
     */
    public static int shareStories(Context context, int engineCode) {
        String[] hashes = StoryFiles.listStoryHashes(context, engineCode);
        int[] codes = StoryFiles.listStoryCodes(context, engineCode);
        String[] paths = new String[hashes.length];
        for (int i = 0; i < hashes.length; i++) {
            paths[i] = StoryFiles.getIndexEntry(context, hashes[i]);
        }

        Intent share = new Intent(SHARE_ACTION);
        share.putExtra("enginecode", engineCode);
        share.putExtra("datapicks", hashes);
        share.putExtra("paths", paths);
        share.putExtra("enginecodes", codes);
        if (EchoState.label != null)
            share.putExtra("sender", EchoState.label);
        share.putExtra("sentwhen", System.currentTimeMillis());

        List<String> targets;
        synchronized (EchoState.lock) {
            targets = new ArrayList<>(EchoState.entries.keySet());
        }
        if (targets.isEmpty()) {
            context.sendBroadcast(share);
        }
        for (String pkg : targets) {
            context.sendBroadcast(new Intent(share).setPackage(pkg));
        }
        AsyncFileLogger.info("[outsideApp][share] engineCode " + engineCode + " stories " + hashes.length + " to " + targets);
        return hashes.length;
    }
}
