/*
 * Builds and reads a catalogue of story files kept in two SharedPreferences stores. One store maps
 * a file's hash, and the hash plus a per-format suffix, to its path. The other numbers hashes in
 * "I<n>" slots, with engine codes in matching "T<n>" slots, up to a shared "index_mark".
 * indexStories walks every storage root once per format, hashes each candidate, drops repeats
 * within that format and records counts and timestamps; it skips the walk entirely if the last
 * full run ended under four hours ago. listStoryHashes and listStoryCodes read the slots back in
 * order, getIndexEntry resolves a hash to a path, searchInBackground runs the indexing on a worker
 * thread, and purgeDatabases wipes the stores so the next run cannot skip.
 */
package com.selrino.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.arrays.IntArrays;
import com.selrino.apphelpersa.hashing.FileHasher;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.state.SelectionState;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Indexes story files found on storage into shared preferences, keyed by file hash.
 */
public class StoryFiles {

    /**
     * Static synchronized, so concurrent callers run one after another on the class lock. A caller
     * that waited then reads the previous_full_when just committed by the first run and returns
     * the stored count without rescanning.
     */
    public static synchronized int indexStories(Context context) {

        SharedPreferences prefsFull = context.getSharedPreferences(StoryConfig.sha256ToFileKey, Context.MODE_PRIVATE);

        // The mark is read before the stores are cleared, so new slots continue after it. If the
        // previous mark was 40, the first new slot is "I41"; slots 1 to 40 are left empty, and the
        // readers skip them through their null check.
        int index_mark = prefsFull.getInt("index_mark", 0);
        int previousTotalCount = prefsFull.getInt("total_count", 0);
        long previousMoment = prefsFull.getLong("previous_full_when", 0);
        long elapsed = System.currentTimeMillis() - previousMoment;
        // The window is 1000*60*60*4 = 14,400,000 ms. A missing timestamp reads as 0, so elapsed
        // becomes the whole current epoch time and a scan runs. A clock set backwards gives a
        // negative elapsed, which also counts as fresh.
        if( elapsed < 1000*60*60*(long)4 ) {
            //previous run has good data
            ErrorLog.log(40, "SD", 100,
                    "found database of previous data files",
                    String.valueOf(previousTotalCount),
                    String.valueOf(elapsed),
                    String.valueOf(index_mark)
            );
            AsyncFileLogger.stripPackage("[storyFiles] skipping search, previous elapsed "
            + elapsed + " previousTotalCount "+previousTotalCount);
            // Returns the stored total without changing either store.
            return previousTotalCount;
        }

        SharedPreferences.Editor editorIndex = context.getSharedPreferences(StoryConfig.indexToSha256Key, Context.MODE_PRIVATE).edit();
        SharedPreferences.Editor editorFull = prefsFull.edit();

        // An editor's clear() is carried out before that editor's puts when it is applied or
        // committed, so each store ends up holding only the entries written in this run.
        editorIndex.clear();
        editorFull.clear();
        // The MediaStore indexer's id stores point at slots of the index rebuilt here; cleared
        // with it, so that indexer rebuilds from id 0 instead of removing slots it no longer owns.
        context.getSharedPreferences(StoryConfig.mediaStoreIdToSha256Key, Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("hash_to_mediastore", Context.MODE_PRIVATE).edit().clear().apply();

        // Every format section below walks this same list of roots, in the same order.
        ArrayList<String> search_paths = StoryFileFinder.listStorageRoots(context);
        ErrorLog.log(40, "SD", 110,
                "search_paths",
                Arrays.toString(search_paths.toArray()).replace(",", "§ "),
                null,
                null
        );

        //Glulx section
        ArrayList<String> collectedGlulxHashes = new ArrayList<>();
        int added_ext_glulx = 0;
        int duped_ext_glulx = 0;
        for (int p = 0; p < search_paths.size(); p++) {
            File path = new File(search_paths.get(p));
            List<File> files = StoryFileFinder.listStoryFiles(path);

            for (File file : files) {
                // Files whose names start with "meta__" are skipped in every section.
                if (!file.getName().startsWith("meta__")) {
                    String hash = FileHasher.hashFile(file);
                    if (!collectedGlulxHashes.contains(hash)) {
                        collectedGlulxHashes.add(hash);
                        added_ext_glulx++;
                        // If the same content is found again by a later section, that section's
                        // put replaces this plain-hash path, while suffixed keys such as "_g" keep
                        // each format's own path.
                        editorFull.putString(hash, file.getPath());
                        editorFull.putString(hash + "_g", file.getPath());

                        // The mark is incremented before the put, so this method never writes slot
                        // 0, and the first slot is one past the mark it started from.
                        index_mark++;
                        editorIndex.putString("I" + index_mark, hash);
                        // 99 is the code engineCodeToFormat names "Glulx".
                        editorIndex.putInt("T" + index_mark, 99);
                    } else {
                        duped_ext_glulx++;
                    }
                }
            }
        }
        editorFull.putInt("ext_glulx_count", added_ext_glulx);
        editorFull.putLong("ext_glulx_when", System.currentTimeMillis());

        ErrorLog.log(40, "SD", 111,
                "database added Glulx data files",
                String.valueOf(added_ext_glulx),
                String.valueOf(index_mark),
                String.valueOf(duped_ext_glulx)
        );

        // apply() publishes to memory at once, including the earlier clear. A listStoryHashes call
        // made while the scan goes on therefore sees the slots recorded so far.
        editorIndex.putInt("index_mark", index_mark);
        editorFull.putInt("index_mark", index_mark);
        editorFull.apply();
        editorIndex.apply();

        // A Flag(false) event follows each format section. Flag(true) is posted only by
        // searchInBackground after indexing and by purgeDatabases.
        EventBus.getDefault().post(new Flag(false));

        //Z-Machine section
        ArrayList<String> collectedZHashes = new ArrayList<>();
        int added_ext_z = 0;
        int duped_ext_z = 0;
        for(int p = 0; p < search_paths.size(); p++) {
            File path = new File(search_paths.get(p));
            List<File> files = StoryFileFinder.listZcodeFiles(path);
            for(File file : files) {
                if( !file.getName().startsWith("meta__") ) {
                    String hash = FileHasher.hashFile(file);
                    if (!collectedZHashes.contains(hash)) {
                        collectedZHashes.add(hash);
                        editorFull.putString(hash, file.getPath());
                        editorFull.putString(hash + "_z", file.getPath());
                        index_mark++;
                        editorIndex.putString("I" + index_mark, hash);
                        // 199 is the code engineCodeToFormat names "Z-Machine".
                        editorIndex.putInt("T" + index_mark, 199);
                        added_ext_z++;
                    } else {
                        duped_ext_z++;
                    }
                }
            }
        }
        editorFull.putInt("ext_z_count", added_ext_z);
        editorFull.putLong("ext_z_when", System.currentTimeMillis());

        ErrorLog.log(40, "SD", 112,
                "database added Z data files",
                String.valueOf(added_ext_z),
                String.valueOf(index_mark),
                String.valueOf(duped_ext_z)
        );

        editorIndex.putInt("index_mark", index_mark);
        editorFull.putInt("index_mark", index_mark);
        editorFull.apply();
        editorIndex.apply();

        EventBus.getDefault().post(new Flag(false));

        //Squiffy section
        ArrayList<String> collectedSquiffyHashes = new ArrayList<>();
        int added_squiffy = 0;
        int duped_squiffy = 0;
        for(int p = 0; p < search_paths.size(); p++) {
            File path = new File(search_paths.get(p));
            List<File> files = StoryFileFinder.listSquiffyFiles(path);
            for(File file : files) {
                if( !file.getName().startsWith("meta__") ) {
                    String hash = FileHasher.hashFile(file);
                    if (!collectedSquiffyHashes.contains(hash)) {
                        collectedSquiffyHashes.add(hash);
                        editorFull.putString(hash, file.getPath());
                        editorFull.putString(hash + "_s", file.getPath());
                        index_mark++;
                        editorIndex.putString("I" + index_mark, hash);
                        editorIndex.putInt("T" + index_mark, 700);
                        added_squiffy++;
                    } else {
                        duped_squiffy++;
                    }
                }
            }
        }
        // The Squiffy and Level9 sections end without applying, so their entries stay pending in
        // both editors until the apply after the Magnetic section.
        editorFull.putInt("ext_squiffy_count", added_squiffy);
        editorFull.putLong("ext_squiffy_when", System.currentTimeMillis());

        ErrorLog.log(40, "SD", 113,
                "database added Squiffy data files",
                String.valueOf(added_squiffy),
                String.valueOf(index_mark),
                String.valueOf(duped_squiffy)
        );

        EventBus.getDefault().post(new Flag(false));

        //Level9 section
        ArrayList<String> collectedL9Hashes = new ArrayList<>();
        int added_ext_l9 = 0;
        int duped_ext_l9 = 0;
        for(int p = 0; p < search_paths.size(); p++) {
            File path = new File(search_paths.get(p));
            List<File> files = StoryFileFinder.listSnaFiles(path);
            for(File file : files) {
                if( !file.getName().startsWith("meta__") ) {
                    String hash = FileHasher.hashFile(file);
                    if (!collectedL9Hashes.contains(hash)) {
                        collectedL9Hashes.add(hash);
                        editorFull.putString(hash, file.getPath());
                        editorFull.putString(hash + "_l9", file.getPath());
                        index_mark++;
                        editorIndex.putString("I" + index_mark, hash);
                        editorIndex.putInt("T" + index_mark, 500);
                        added_ext_l9++;
                    } else {
                        duped_ext_l9++;
                    }
                }
            }
        }
        editorFull.putInt("ext_level9_count", added_ext_l9);
        editorFull.putLong("ext_level9_when", System.currentTimeMillis());

        ErrorLog.log(40, "SD", 114,
                "database added Level9 data files",
                String.valueOf(added_ext_l9),
                String.valueOf(index_mark),
                String.valueOf(duped_ext_l9)
        );

        EventBus.getDefault().post(new Flag(false));

        //Blorb section
        ArrayList<String> collectedBlorbHashes = new ArrayList<>();
        int added_ext_blorb = 0;
        int duped_ext_blorb = 0;
        for(int p = 0; p < search_paths.size(); p++) {
            File path = new File(search_paths.get(p));
            List<File> files = StoryFileFinder.listBlorbFiles(path);
            for(File file : files) {
                if( !file.getName().startsWith("meta__") ) {
                    String hash = FileHasher.hashFile(file);
                    if (collectedBlorbHashes.contains(hash)) {
                        duped_ext_blorb++;
                    } else {
                        // prefsFull shows, in memory, only what editorFull has applied so far: the
                        // clear plus the Glulx and Z entries. A blorb whose content was already
                        // indexed as Glulx or Z is counted as a duplicate and gets no slot.
                        // Pending Squiffy and Level9 puts are not seen here.
                        if( prefsFull.contains(hash) ) {
                            duped_ext_blorb++;
                        } else {
                            collectedBlorbHashes.add(hash);
                            editorFull.putString(hash, file.getPath());
                            editorFull.putString(hash + "_b", file.getPath());
                            index_mark++;
                            editorIndex.putString("I" + index_mark, hash);
                            // 98 is the code engineCodeToFormat names "blorb".
                            editorIndex.putInt("T" + index_mark, 98);
                            added_ext_blorb++;
                        }
                    }
                }
            }
        }
        editorFull.putInt("ext_blorb_count", added_ext_blorb);
        editorFull.putLong("ext_blorb_when", System.currentTimeMillis());

        ErrorLog.log(40, "SD", 115,
                "database added Ambiguous Blorb data files",
                String.valueOf(added_ext_blorb),
                String.valueOf(index_mark),
                String.valueOf(duped_ext_blorb)
        );

        EventBus.getDefault().post(new Flag(false));

        //Hugo section
        ArrayList<String> collectedHugoHashes = new ArrayList<>();
        int added_ext_hugo = 0;
        int duped_ext_hugo = 0;
        for(int p = 0; p < search_paths.size(); p++) {
            File path = new File(search_paths.get(p));
            List<File> files = StoryFileFinder.listHexFiles(path);
            for(File file : files) {
                if( !file.getName().startsWith("meta__") ) {
                    String hash = FileHasher.hashFile(file);
                    if (!collectedHugoHashes.contains(hash)) {
                        collectedHugoHashes.add(hash);
                        editorFull.putString(hash, file.getPath());
                        editorFull.putString(hash + "_h", file.getPath());
                        index_mark++;
                        editorIndex.putString("I" + index_mark, hash);
                        editorIndex.putInt("T" + index_mark, 800);
                        added_ext_hugo++;
                    } else {
                        duped_ext_hugo++;
                    }
                }
            }
        }
        editorFull.putInt("ext_hugo_count", added_ext_hugo);
        editorFull.putLong("ext_hugo_when", System.currentTimeMillis());

        ErrorLog.log(40, "SD", 116,
                "database added Hugo data files",
                String.valueOf(added_ext_hugo),
                String.valueOf(index_mark),
                String.valueOf(duped_ext_hugo)
        );

        EventBus.getDefault().post(new Flag(false));

        //Magnetic section
        ArrayList<String> collectedMagneticHashes = new ArrayList<>();
        int added_ext_magnetic = 0;
        int duped_ext_magnetic = 0;
        for(int p = 0; p < search_paths.size(); p++) {
            File path = new File(search_paths.get(p));
            List<File> files = StoryFileFinder.listMagneticFiles(path);
            for(File file : files) {
                if( !file.getName().startsWith("meta__") ) {
                    String hash = FileHasher.hashFile(file);
                    if (!collectedMagneticHashes.contains(hash)) {
                        collectedMagneticHashes.add(hash);
                        editorFull.putString(hash, file.getPath());
                        editorFull.putString(hash + "_m", file.getPath());
                        index_mark++;
                        editorIndex.putString("I" + index_mark, hash);
                        editorIndex.putInt("T" + index_mark, 900);
                        added_ext_magnetic++;
                    } else {
                        duped_ext_magnetic++;
                    }
                }
            }
        }
        editorFull.putInt("ext_magnetic_count", added_ext_magnetic);
        editorFull.putLong("ext_magnetic_when", System.currentTimeMillis());

        ErrorLog.log(40, "SD", 117,
                "database added Magnetic Scrolls data files",
                String.valueOf(added_ext_magnetic),
                String.valueOf(index_mark),
                String.valueOf(duped_ext_magnetic)
        );

        // This single apply publishes every entry still pending from the Squiffy, Level9, Blorb,
        // Hugo and Magnetic sections.
        editorIndex.putInt("index_mark", index_mark);
        editorFull.putInt("index_mark", index_mark);
        editorFull.apply();
        editorIndex.apply();

        EventBus.getDefault().post(new Flag(false));

        //Alan v2 section
        ArrayList<String> collectedAlan2Hashes = new ArrayList<>();
        int added_ext_alan2 = 0;
        int duped_ext_alan2 = 0;
        for(int p = 0; p < search_paths.size(); p++) {
            File path = new File(search_paths.get(p));
            List<File> files = StoryFileFinder.listAcdFiles(path);
            for(File file : files) {
                if( !file.getName().startsWith("meta__") ) {
                    String hash = FileHasher.hashFile(file);
                    if (!collectedAlan2Hashes.contains(hash)) {
                        collectedAlan2Hashes.add(hash);
                        editorFull.putString(hash, file.getPath());
                        editorFull.putString(hash + "_a2", file.getPath());
                        index_mark++;
                        editorIndex.putString("I" + index_mark, hash);
                        editorIndex.putInt("T" + index_mark, 1000);
                        added_ext_alan2++;
                    } else {
                        duped_ext_alan2++;
                    }
                }
            }
        }
        editorFull.putInt("ext_alan2_count", added_ext_alan2);
        editorFull.putLong("ext_alan2_when", System.currentTimeMillis());

        ErrorLog.log(40, "SD", 118,
                "database added Alan 2 data files",
                String.valueOf(added_ext_alan2),
                String.valueOf(index_mark),
                String.valueOf(duped_ext_alan2)
        );

        EventBus.getDefault().post(new Flag(false));

        //Alan v3 section
        ArrayList<String> collectedAlan3Hashes = new ArrayList<>();
        int added_ext_alan3 = 0;
        int duped_ext_alan3 = 0;
        for(int p = 0; p < search_paths.size(); p++) {
            File path = new File(search_paths.get(p));
            List<File> files = StoryFileFinder.listA3cFiles(path);
            for(File file : files) {
                if( !file.getName().startsWith("meta__") ) {
                    String hash = FileHasher.hashFile(file);
                    if (!collectedAlan3Hashes.contains(hash)) {
                        collectedAlan3Hashes.add(hash);
                        editorFull.putString(hash, file.getPath());
                        editorFull.putString(hash + "_a3", file.getPath());
                        index_mark++;
                        editorIndex.putString("I" + index_mark, hash);
                        editorIndex.putInt("T" + index_mark, 1001);
                        added_ext_alan3++;
                    } else {
                        duped_ext_alan3++;
                    }
                }
            }
        }
        editorFull.putInt("ext_alan3_count", added_ext_alan3);
        editorFull.putLong("ext_alan3_when", System.currentTimeMillis());

        ErrorLog.log(40, "SD", 119,
                "database added Alan 3 data files",
                String.valueOf(added_ext_alan3),
                String.valueOf(index_mark),
                String.valueOf(duped_ext_alan3)
        );

        editorIndex.putInt("index_mark", index_mark);
        editorFull.putInt("index_mark", index_mark);
        editorFull.apply();
        editorIndex.apply();

        EventBus.getDefault().post(new Flag(false));

        //TADS 2 section
        ArrayList<String> collectedGamHashes = new ArrayList<>();
        int added_ext_gam = 0;
        int duped_ext_gam = 0;
        for(int p = 0; p < search_paths.size(); p++) {
            File path = new File(search_paths.get(p));
            List<File> files = StoryFileFinder.listGamFiles(path);
            for(File file : files) {
                if( !file.getName().startsWith("meta__") ) {
                    String hash = FileHasher.hashFile(file);
                    if (!collectedGamHashes.contains(hash)) {
                        collectedGamHashes.add(hash);
                        editorFull.putString(hash, file.getPath());
                        editorFull.putString(hash + "_t2", file.getPath());
                        index_mark++;
                        editorIndex.putString("I" + index_mark, hash);
                        editorIndex.putInt("T" + index_mark, 201);
                        added_ext_gam++;
                    } else {
                        duped_ext_gam++;
                    }
                }
            }
        }
        editorFull.putInt("ext_tads2_count", added_ext_gam);
        editorFull.putLong("ext_tads2_when", System.currentTimeMillis());

        ErrorLog.log(40, "SD", 120,
                "database added TADS 2 data files",
                String.valueOf(added_ext_gam),
                String.valueOf(index_mark),
                String.valueOf(duped_ext_gam)
        );

        // Publishes the Alan 2, Alan 3 and TADS 2 entries. The TADS 3 entries that follow stay
        // pending until the final commits.
        editorIndex.putInt("index_mark", index_mark);
        editorFull.putInt("index_mark", index_mark);
        editorFull.apply();
        editorIndex.apply();

        EventBus.getDefault().post(new Flag(false));

        //TADS 3 section
        ArrayList<String> collectedT3Hashes = new ArrayList<>();
        int added_ext_t3 = 0;
        int duped_ext_t3 = 0;
        for(int p = 0; p < search_paths.size(); p++) {
            File path = new File(search_paths.get(p));
            List<File> files = StoryFileFinder.listT3Files(path);
            for(File file : files) {
                if( !file.getName().startsWith("meta__") ) {
                    String hash = FileHasher.hashFile(file);
                    if (!collectedT3Hashes.contains(hash)) {
                        collectedT3Hashes.add(hash);
                        editorFull.putString(hash, file.getPath());
                        editorFull.putString(hash + "_t3", file.getPath());
                        index_mark++;
                        editorIndex.putString("I" + index_mark, hash);
                        editorIndex.putInt("T" + index_mark, 202);
                        added_ext_t3++;
                    } else {
                        duped_ext_t3++;
                    }
                }
            }
        }
        editorFull.putInt("ext_tads3_count", added_ext_t3);
        editorFull.putLong("ext_tads3_when", System.currentTimeMillis());

        ErrorLog.log(40, "SD", 121,
                "database added TADS 3 data files",
                String.valueOf(added_ext_t3),
                String.valueOf(index_mark),
                String.valueOf(duped_ext_t3)
        );

        EventBus.getDefault().post(new Flag(false));

        //done with searching files

        int all_total = added_ext_glulx + added_ext_z + added_squiffy + added_ext_l9 + added_ext_blorb
                + added_ext_hugo + added_ext_magnetic + added_ext_alan2 + added_ext_alan3 + added_ext_gam + added_ext_t3;

        editorIndex.putInt("total_count", all_total);
        editorIndex.putInt("index_mark", index_mark);
        editorFull.putInt("total_count", all_total);
        editorFull.putInt("index_mark", index_mark);
        // The next call compares this stamp against the four-hour window at the top of the method.
        editorFull.putLong("previous_full_when", System.currentTimeMillis());
        // commit() blocks until written, so both stores, the file store first, are on disk before
        // the method returns its total.
        editorFull.commit(); //synchronous write
        editorIndex.commit();

        return all_total;
    }

    /**
     * Get the stored file path for a hash key
     * @param context used to retrieve Android content
     * @param key SHA256 key
     * @return file path if exist
     */
    public static String getIndexEntry(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(StoryConfig.sha256ToFileKey, Context.MODE_PRIVATE);
        // The key can be a bare hash or a hash with a format suffix such as "_z". Returns null
        // when the key is absent, for example after purgeDatabases.
        return prefs.getString(key, null);
    }

    /**
     * Get an index list of all hashes
     * @param context needed to load preferences
     * @param engineMatchCode engine code, or negative for all
     * @return array of hashes
     */
    public static String[] listStoryHashes(Context context, int engineMatchCode) {
        ArrayList<String> hashes = new ArrayList<>(50);

        SharedPreferences prefsIndex = context.getSharedPreferences(StoryConfig.indexToSha256Key, Context.MODE_PRIVATE);
        String hash;
        int index_mark = prefsIndex.getInt("index_mark", 0);
        int engineCode;

        // Walks from slot 0 up to the mark, inclusive. Empty slots, such as slot 0 and those below
        // the starting mark of the last rebuild, return null and are skipped.
        for (int n = 0 ; n <= index_mark; n++) {

            hash = prefsIndex.getString("I" + n,null);
            // A missing type slot reads as -1, which matches only when engineMatchCode is
            // negative, and a negative code accepts every slot.
            engineCode = prefsIndex.getInt("T" + n,-1);
            if( engineMatchCode < 0 || engineMatchCode == engineCode ) {
                if (hash != null) {
                    hashes.add(hash);
                }
            }

        }
        AsyncFileLogger.stripPackage("[engineStories] indexMark "+ index_mark + " found "+hashes.size() + " engineMatchCode " + engineMatchCode);

        return hashes.toArray(new String[0]);
    }

    /**
     * Uses the same walk and filter as listStoryHashes, so position i in both arrays describes the
     * same slot as long as the index does not change between the two calls. With a non-negative
     * match code, every element equals that code.
     */
    public static int[] listStoryCodes(Context context, int engineMatchCode) {
        ArrayList<Integer> codes = new ArrayList<>(50);

        SharedPreferences prefsIndex = context.getSharedPreferences(StoryConfig.indexToSha256Key, Context.MODE_PRIVATE);
        String hash;
        int index_mark = prefsIndex.getInt("index_mark", 0);
        int engineCode;

        for (int n = 0 ; n <= index_mark; n++) {

            hash = prefsIndex.getString("I" + n,null);
            engineCode = prefsIndex.getInt("T" + n,-1);
            if( engineMatchCode < 0 || engineMatchCode == engineCode ) {
                if (hash != null) {
                    codes.add(engineCode);
                }
            }

        }
        AsyncFileLogger.stripPackage("[engineStories] indexMark "+ index_mark + " found "+codes.size() + " engineMatchCode " + engineMatchCode);
        return IntArrays.toIntArray(codes);
    }

    /**
     * Starts the story search in a separate thread, then posts events on the event bus when done.
     */
    public static void searchInBackground(final Context context) {
        // Each call starts a new thread. Because indexStories is synchronized, overlapping calls
        // index one at a time.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AsyncFileLogger.stripPackage("[storyFiles] starting search "+Thread.currentThread());
                int added = indexStories( context );
                AsyncFileLogger.stripPackage("[storyFiles] search over, added "+added);
                // Posted only after indexStories has returned, by which point a full run has
                // committed both stores.
                EventBus.getDefault().post(new Flag(true));
                EventBus.getDefault().post(new SelectionState(3000));
            }
        });
        worker.setName("FileSearchThread");
        worker.start();
    }

    /**
     * Clears all four stores, including previous_full_when and index_mark. The next indexStories
     * therefore rescans, and its slot numbers start again at 1. apply() empties the in-memory maps
     * at once, while the disk writes finish asynchronously.
     */
    public static void purgeDatabases(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(StoryConfig.indexToSha256Key, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
        prefs = context.getSharedPreferences(StoryConfig.sha256ToFileKey, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
        prefs = context.getSharedPreferences(StoryConfig.mediaStoreIdToSha256Key,Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
        prefs = context.getSharedPreferences("hash_to_mediastore", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();

        AsyncFileLogger.logMessage("[mediaStoreScan][engineStories] purge all database");

        ErrorLog.log(19, "SD", 300,
                "purge_all_databases",
                "found_stories",
                null,
                null
        );

        EventBus.getDefault().post(new Flag(true));
    }

}
