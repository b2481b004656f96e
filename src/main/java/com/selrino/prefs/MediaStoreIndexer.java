/*
 * Keeps a persistent index of story files found through the Android MediaStore.
 * queryMediaStoreSince asks the external files table for non-media rows added since a given time,
 * newest first, and hands the cursor to processCursor. processCursor filters rows by media id,
 * extension, path and existence, hashes each file and writes cross-linked entries into four
 * SharedPreferences stores. The observer from registerMediaObserver re-runs that query when the
 * external files URI changes. Fields carry state between calls: the lazily opened stores and
 * editors, the slot counter, the id high-water mark and per-engine counts. saveIndex flushes
 * counts and marks, and purgeDatabase wipes all four stores.
 */
package com.selrino.prefs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.hashing.FileHasher;
import com.selrino.apphelpersa.logging.AsyncFileLogger;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class MediaStoreIndexer {
    /**
     * Holds one slot per entry of StoryConfig.storyFormats. countByEngine and addedByEngine are
     * indexed the same way, and the position of an engine code in StoryConfig.storyCodes is used
     * as that index.
     */
    protected final int engineCount = StoryConfig.storyFormats.length;
    protected int[] countByEngine = new int[engineCount];
    protected int[] addedByEngine = new int[engineCount];
    /**
     * highIdMark is reloaded from the stores at the start of each processCursor run, and rows
     * whose MediaStore _ID is at or below it are treated as already indexed. indexMark is the next
     * free slot number for the I<slot> and T<slot> keys.
     */
    protected long highIdMark = 0;
    protected int indexMark = 0;
    protected int duplicateCount = 0;

    /**
     * highestFoundId is reset on each run. highestAddDate is never reset and holds the latest
     * DATE_ADDED seen, converted to milliseconds.
     */
    protected long highestFoundId = 0;
    protected long highestAddDate = 0;

    /**
     * The stores and their editors stay null until processCursor opens them, so purgeDatabase and
     * saveIndex need an earlier processCursor call on this instance.
     */
    protected SharedPreferences slotPrefs;
    protected SharedPreferences.Editor slotEditor;
    protected SharedPreferences pathPrefs;
    protected SharedPreferences.Editor pathEditor;
    protected SharedPreferences mediaIdPrefs;
    protected SharedPreferences.Editor mediaIdEditor;
    protected SharedPreferences hashPrefs;
    protected SharedPreferences.Editor hashEditor;


    /**
     * Returns false when the query throws SQLiteException or yields a null cursor, and true
     * otherwise. The method is synchronized on this instance, like processCursor, so observer
     * callbacks and direct calls run one at a time.
     */
    public synchronized boolean queryMediaStoreSince(Context context, long timeWhen, boolean showProcessingDialog) {
        AsyncFileLogger.info("[mediaStoreA][mediaStoreTaken] starting");
        ContentResolver contentResolver = context.getContentResolver();

        Uri filesUri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[] {
                MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.Files.FileColumns.DISPLAY_NAME, // is this typically folder name?
                "_data", MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.PARENT,
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE };
        Cursor cursor;

        // MEDIA_TYPE_NONE selects files that MediaStore does not class as image, audio, video or
        // playlist.
        String whereClause = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE + " AND "+MediaStore.Files.FileColumns.DATE_ADDED+">= ?";
        // DATE_ADDED is in seconds while timeWhen is in milliseconds, so timeWhen is divided by
        // 1000 with integer division. For example, 90,500 ms becomes the argument "90".
        String[] selectionArgs = new String[] { ""+ (timeWhen/1000)};
        // Newest rows come first, so within one run slots are handed out from newest to oldest.
        String orderDate = MediaStore.MediaColumns.DATE_ADDED + " DESC";

        try {
            cursor = contentResolver.query(filesUri, projection,
                    whereClause, selectionArgs, orderDate);
        } catch (SQLiteException sqlEx) {
            AsyncFileLogger.error("SQLLiteException in query " + AsyncFileLogger.stackTraceToString(sqlEx));
            ErrorLog.log(10, "MS", 1, "MedaStore Query failed", whereClause, orderDate, null);
            return false;
        }

        boolean completed = false;
        if (cursor != null) {
            processCursor(context, cursor, timeWhen, showProcessingDialog);
            cursor.close();
            // completed becomes true whenever a cursor came back, however many rows processCursor
            // indexed.
            completed = true;
            AsyncFileLogger.info("[mediaStoreA][mediaStoreTaken] completed");
        } else {
            AsyncFileLogger.warn("[mediaStoreA][mediaStoreTaken] query returned null cursor, completed");
        }
        return completed;
    }

    /**
     * The observer is built with a Handler bound to the calling thread's Looper. This must
     * therefore be called on a thread that has a Looper, or new Handler() throws, and each
     * onChange runs the full query on that thread.
     */
    public void registerMediaObserver(final Context context) {
        ContentObserver contentObserver = new ContentObserver(new Handler()) {
            // firstIncomingWhen is the time of the first notice not yet followed by a successful
            // query. lastMatchWhen records where the last handled batch started and is used only
            // for the elapsed value in the log.
            long firstIncomingWhen = 0;
            long lastMatchWhen = 0;
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                long now = System.currentTimeMillis();
                // A notice for the bare media root only starts the batch timer; no query runs for
                // it.
                if (uri.toString().equals("content://media/")) {
                    if (firstIncomingWhen == 0) {
                        firstIncomingWhen = now;
                    }
                    AsyncFileLogger.warn("[mediaStoreA][mediaStoreChange] contentObserver onChange self? " + selfChange + " uri " + uri+" firstIncomingWhen "+firstIncomingWhen);
                } else if (uri.toString().equals("content://media/external/file")) {
                    if (firstIncomingWhen == 0) {
                        firstIncomingWhen = now;
                    }
                    long elapsed = now - lastMatchWhen;
                    long firstElapsed = now - firstIncomingWhen;
                    AsyncFileLogger.warn("[mediaStoreA][mediaStoreChange] MATCH contentObserver onChange self? " + selfChange + " uri " + uri+" elapsed "+elapsed+" firstElapsed "+firstElapsed);
                    // search from 90 seconds before the first unhandled notice
                    if (queryMediaStoreSince(context.getApplicationContext(), firstIncomingWhen-90000, false)) {
                        // This runs only when the query returned true. On failure
                        // firstIncomingWhen is kept, so the next files notice searches from the
                        // same point: a first notice at 200,000 ms, a failed query, and a later
                        // notice at 260,000 ms still search from 110,000 ms.
                        lastMatchWhen = firstIncomingWhen;
                        firstIncomingWhen = 0;
                    }
                } else {
                    AsyncFileLogger.debug("[mediaStoreA][mediaStoreChange] contentObserver onChange self? "+selfChange+" uri "+uri);
                }
                super.onChange(selfChange, uri);
            }

        };

        Uri filesUri = MediaStore.Files.getContentUri("external");
        ContentResolver contentResolver = context.getContentResolver();
        // notifyForDescendants is false, and onChange above compares the exact URI strings it
        // receives.
        contentResolver.registerContentObserver(filesUri, false, contentObserver);
    }
    /**
     * Clears all four stores asynchronously with apply and resets the slot counter and the id
     * mark. The next rows are therefore indexed from slot 0, and every id passes the highIdMark
     * check.
     */
    public void purgeDatabase() {
        // PERFORMANCE TODO: move this to a 'when idle' lower priority thread
        AsyncFileLogger.warn("[mediaStoreA][mediaStoreScan][engineStories] purge all database, UPGRADE detected");
        slotEditor.clear().apply();
        pathEditor.clear().apply();
        mediaIdEditor.clear().apply();
        hashEditor.clear().apply();
        indexMark = 0;
        highIdMark = 0;
    }
    /**
     * Walks the cursor once and fills the stores through the shared editors. Each accepted row
     * takes the next slot from indexMark. A hash already stored under another MediaStore id gives
     * up its old slot keys and id keys and is re-added under the new ones, without raising the
     * per-engine count. timeNow is used only in logs.
     */
    public synchronized boolean processCursor(Context context, Cursor cursor, long timeNow, boolean showProcessingDialog) {
        // Throws IllegalArgumentException if the cursor lacks any of these columns; the projection
        // in queryMediaStoreSince supplies all of them.
        int columnIndexMimeType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
        int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        int columnIndexSize = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
        int columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
        int columnIndexTitle = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE);
        int columnIndexMediaType = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE);
        int columnIndexDisplayName = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
        int columnIndexAddedDate = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
        int columnIndexModifiedDate = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED);
        int columnIndexParent = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.PARENT);

        // The stores are opened once per instance, keyed on pathPrefs being null, and all four are
        // set together.
        if (pathPrefs == null) {
            pathPrefs = context.getSharedPreferences(StoryConfig.sha256ToFileKey, Context.MODE_PRIVATE);
            slotPrefs = context.getSharedPreferences(StoryConfig.indexToSha256Key, Context.MODE_PRIVATE);
            mediaIdPrefs = context.getSharedPreferences(StoryConfig.mediaStoreIdToSha256Key, Context.MODE_PRIVATE);
            hashPrefs = context.getSharedPreferences("hash_to_mediastore", Context.MODE_PRIVATE);
            slotEditor = slotPrefs.edit();
            pathEditor = pathPrefs.edit();
            mediaIdEditor = mediaIdPrefs.edit();
            hashEditor = hashPrefs.edit();
        }
        // Both marks are reloaded from disk on every run, so values an earlier run left in the
        // fields are overwritten.
        indexMark = pathPrefs.getInt("index_mark", 0);
        highIdMark = mediaIdPrefs.getLong("high_id", 0);
        int formatVersion = hashPrefs.getInt("formatversion", 0); // (default read new install itself, no version needed)
        // For example, index_mark 40 with high_id 0 means slots were written but no id mark was
        // saved, so all stores are wiped and both counters restart at 0.
        if (indexMark>0 && highIdMark==0) {
            // some error or misunderstanding, we had files in metadata, but failed to find ANY id
            purgeDatabase();
        }
        // Stores without a format version are purged once; the version is stored at once, so a
        // run that discovers no file does not purge again next time.
        if (formatVersion < 1) {
            purgeDatabase();
            hashEditor.putInt("formatversion", 1).apply();
        }

        // Per-engine totals carry over from disk, while the added counts restart at zero for this
        // run.
        for(int idx=0;idx<engineCount;idx++) {
            String engineKey = StoryConfig.storyFormats[idx];
            pathPrefs.getLong("ext_" + engineKey + "_when", 0);
            countByEngine[idx] = pathPrefs.getInt("ext_" + engineKey + "_count", 0);
            addedByEngine[idx] = 0;
        }

        int countDiscovered = 0;
        int countProcessed = 0;
        // Tracks hashes seen in this run only. It is a list, so each lookup scans every hash
        // accepted so far.
        ArrayList<String> duplicateHashTester = new ArrayList<>();
        duplicateCount = 0;
        highestFoundId = 0;
        int countDirectorySkipped = 0;
        int countMatchSkipped = 0;

        StringBuilder log = new StringBuilder();
        try {
            while (cursor.moveToNext()) {
                countProcessed++;
                String path = cursor.getString(columnIndexData);
                long id = cursor.getLong(columnIndexId);
                // Ids at or below the stored mark are skipped before any other filtering, so they
                // never update highestFoundId.
                if (id <= highIdMark) {
                    continue;
                }
                // highestFoundId tracks every id past the mark, including rows later dropped for
                // their extension, their path or a missing file.
                if (id>highestFoundId) {
                    highestFoundId = id;
                }
                // A path with no dot is skipped. The extension is everything after the last dot,
                // so for /a/b.tar.z5 it is z5.
                int dotOffset = path.lastIndexOf('.');
                if (dotOffset<=-1) {
                    continue;
                }
                String extension = path.substring(dotOffset+1).toLowerCase(Locale.US);
                // TODO: zcode z? can be a problem, depending on notification scanning. zip check only once!
                int engineCode = FormatIdentity.extensionToEngineCode(extension);
                // An engine code of 0 means the extension maps to no story format, and the row is
                // skipped whether or not it is an archive.
                if (engineCode==0) {
                    if (FormatIdentity.isArchiveExtension(extension)) {
                        // known archive files are not indexed
                    }
                    continue;
                }
                // Rows under these path fragments are counted in countMatchSkipped and never
                // hashed.
                if (path.contains("/ThunderwordData0/")) {
                    countMatchSkipped++;
                    continue;
                }
                if (path.contains("/TextFiction/gamesmeta/meta__")) {
                    countMatchSkipped++;
                    continue;
                }
                if (path.contains("/meta__")) {
                    countMatchSkipped++;
                    continue;
                }
                if (path.contains("/Exec_000")) {
                    countMatchSkipped++;
                    continue;
                }

                File inFile = new File(path);
                // A directory whose name has a story-like extension is counted separately and
                // skipped.
                if (inFile.isDirectory()) {
                    countDirectorySkipped ++;
                    continue;
                }
                long added = cursor.getLong(columnIndexAddedDate);
                // DATE_ADDED is in seconds and the mark is kept in milliseconds, so 1,000 seconds
                // becomes 1,000,000.
                if (added*1000 > highestAddDate ) {
                    highestAddDate = added*1000;
                }
                // countDiscovered rises before the existence and duplicate checks, so it also
                // counts missing files and duplicates. Its final value decides whether anything is
                // saved after the loop.
                countDiscovered ++;
                log.setLength(0);
                log.append("[mediaStoreA] #").append(countDiscovered).append(" ENGINE ").append(engineCode);
                log.append(" ").append(id).append(" P ").append(cursor.getString(columnIndexTitle)).append(" A ").append(cursor.getString(columnIndexMimeType));
                log.append(" B ").append(cursor.getLong(columnIndexSize));
                log.append(" C ").append(cursor.getString(columnIndexMediaType));
                log.append(" D ").append(cursor.getString(columnIndexDisplayName));
                log.append(" E ").append(path).append(" F ").append(added);
                log.append(" G ").append(cursor.getLong(columnIndexModifiedDate)).append(" H ").append(cursor.getLong(columnIndexParent));
                AsyncFileLogger.debug(log.toString());
                // A row whose file is absent on disk is logged and skipped after being counted.
                if (!inFile.exists()) {
                    AsyncFileLogger.warn("[mediaStoreA] " + " #" + countDiscovered + " ENGINE " + engineCode + " " + id + " unexpected not found of file "+path);
                    continue;
                }
                // The file hash is the key that links entries across all four stores.
                String fileHash = FileHasher.hashFile(inFile);
                // A second file in this run with the same content is dropped before it takes a
                // slot.
                if (duplicateHashTester.contains(fileHash)) {
                    duplicateCount++;
                    continue;
                }
                duplicateHashTester.add(fileHash);
                int previousEntryIndexMark = -1;
                boolean countIncrement = true;

                // todo: some bitmask of media types and duplicate records here?

                final int thisIndexMark = indexMark;
                // The slot is taken before the hash lookup, so every existing non-duplicate file
                // uses up one slot number, even when it replaces an earlier entry.
                indexMark++;

                if (hashPrefs.contains(fileHash)) {
                    // todo: check how many total 'mediastore id' exist for this instance/device, the outputs files chosen my differ
                    long origFileMediaStoreIdKey = hashPrefs.getLong(fileHash,-1);
                    if (origFileMediaStoreIdKey>-1 && origFileMediaStoreIdKey != id) {
                        previousEntryIndexMark = hashPrefs.getInt("M"+origFileMediaStoreIdKey,-1);
                        if (previousEntryIndexMark>-1) {
                            slotEditor.remove("I" + previousEntryIndexMark); // will be re-added with new index
                            slotEditor.remove("T" + previousEntryIndexMark); // will be re-added with new index
                        }
                        mediaIdEditor.remove("M"+origFileMediaStoreIdKey);
                        mediaIdEditor.remove("A"+origFileMediaStoreIdKey);
                        // The file was already counted once, so the engine totals are not raised
                        // again.
                        countIncrement = false;
                        AsyncFileLogger.warn("[mediaStoreA][mediaStoreHashFound] found previous with same hash, Media Store id old: "+origFileMediaStoreIdKey+" new found id "+id+" previousEntryIndexMark "+previousEntryIndexMark+" thisIndexMark "+thisIndexMark);
                    }
                }

                // Key layout: pathPrefs maps hash to path. slotPrefs maps I<slot> to hash and
                // T<slot> to engine code. mediaIdPrefs maps M<id> to hash and A<id> to added time
                // in ms. hashPrefs maps hash to id, I<slot> to id, and M<id> to slot.
                pathEditor.putString(fileHash,path);
                slotEditor.putString("I"+thisIndexMark,fileHash);
                slotEditor.putInt("T"+thisIndexMark,engineCode);
                mediaIdEditor.putString("M"+id, fileHash);
                // default order is added date DESC
                if (added<1392031412) {
                    AsyncFileLogger.warn("[mediaStoreA][mediaStoreAddDate] SUSPICIOUS added date "+added+" on id "+id);
                }
                // Stored in milliseconds, matching highestAddDate.
                mediaIdEditor.putLong("A"+id, 1000 * added);
                hashEditor.putLong(fileHash,id);
                hashEditor.putLong("I"+thisIndexMark,id);
                hashEditor.putInt("M"+id,thisIndexMark);
                // indexOfValue returns 0 for a code absent from StoryConfig.storyCodes, so such a
                // code is counted under position 0.
                int category = indexOfValue(StoryConfig.storyCodes, engineCode);
                countByEngine[category] += countIncrement ? 1 : 0;
                addedByEngine[category] += countIncrement ? 1 : 0;

                // The check runs only for rows that reach this point. A multiple of 32 reached on
                // a missing or duplicate row therefore triggers no flush, and the count moves past
                // it.
                if ((countDiscovered % 32 == 0)) {
                    saveIndex(false);
                    // report progress, search not yet finished
                    EventBus.getDefault().post(new Flag(false));
                }
            }
        } catch(Exception ex) {
            // Any exception ends the loop early. Rows handled so far are still saved below when
            // countDiscovered is positive.
            AsyncFileLogger.error("Exception in MediaStore loop processing", ex);
            ErrorLog.log(10, "MS", 3, "MediaStore error searching moveToNext", String.valueOf(timeNow), String.valueOf(countProcessed), String.valueOf(countDiscovered));
        }

        // Nothing is written when no row was discovered, so high_id keeps its old value. Otherwise
        // the final marks are written and all four editors commit synchronously, including
        // hashEditor, which saveIndex never flushes.
        if (countDiscovered>0) {
            saveIndex(true);
            long nowWhen = System.currentTimeMillis();
            pathEditor.putInt("total_count", countDiscovered);
            pathEditor.putInt("index_mark", indexMark);
            pathEditor.putLong("previous_full_when",nowWhen);
            mediaIdEditor.putLong("high_id",highestFoundId);
            mediaIdEditor.putLong("high_add_date",highestAddDate);
            if (highestFoundId>highIdMark) {
                mediaIdEditor.putLong("high_id_when",nowWhen);
            }

            pathEditor.commit();
            slotEditor.commit();
            mediaIdEditor.commit();
            hashEditor.commit();

            // The count is posted only for runs without the processing dialog, such as the
            // observer's runs.
            if (!showProcessingDialog) {
                EventBus.getDefault().post(new IntHolder(countDiscovered));
            }
        }
        // Flag(true) is posted on every run, even one that found nothing, and marks the search as
        // finished.
        EventBus.getDefault().post(new Flag(true));
        ErrorLog.logFull(40, "SD", 400, "search_database", String.valueOf(countProcessed), String.valueOf(countDiscovered), String.valueOf(highestFoundId), String.valueOf(highIdMark));

        String message= new StringBuilder().append("[mediaStoreA][mediaStoreBatch][mediaStoreScan] countProcessed ").append(countProcessed).append(" countDiscovered ").append(countDiscovered).append(" duplicatesFound ").append(duplicateCount).append(" countMatchSkipped ").append(countMatchSkipped).append(" countDirectorySkipped ").append(countDirectorySkipped).append(" timeReference ").append(timeNow).append(" highestFoundId ").append(highestFoundId).append(" from highestFoundIdMark ").append(highIdMark).toString();
        AsyncFileLogger.info(message);
        // Always true; queryMediaStoreSince handles the null-cursor case itself.
        return true;
    }
    /**
     * A linear search that returns the first matching index, or 0 when the value is absent or the
     * array is empty.
     */
    public int indexOfValue(int[] inArray, int value) {
        for(int idx=0;idx<inArray.length;idx++) {
            if (inArray[idx]==value) {
                return idx;
            }
        }
        return 0;
    }
    /**
     * Writes the per-engine counts with one shared timestamp into pathPrefs, the index mark into
     * pathPrefs and slotPrefs, and the add-date mark into mediaIdPrefs, then applies those three
     * editors asynchronously. With reportAdded set, each engine that gained files in this run is
     * logged under code 200 plus its position.
     */
    public void saveIndex(boolean reportAdded) {
        long nowWhen = System.currentTimeMillis();
        for(int idx=0;idx<engineCount;idx++) {
            String engineKey = StoryConfig.storyFormats[idx];
            pathEditor.putInt("ext_" + engineKey + "_count", countByEngine[idx]);
            pathEditor.putLong("ext_" + engineKey + "_when", nowWhen );
            if (reportAdded)
                if (addedByEngine[idx]>0) {
                    ErrorLog.logFull(20, "SD", idx + 200, "database added story files " + engineKey, String.valueOf(addedByEngine[idx]), String.valueOf(countByEngine[idx]), String.valueOf(indexMark), String.valueOf(duplicateCount));
                }
        }
        slotEditor.putInt("index_mark",indexMark);
        pathEditor.putInt("index_mark",indexMark);

        slotEditor.putLong("high_id", highestFoundId);

        mediaIdEditor.putLong("high_add_date", highestAddDate);

        pathEditor.apply();
        slotEditor.apply();
        mediaIdEditor.apply();
    }


    public void scanExternalStorage(Context context) {
        // Scans the external storage root directory path.
        scanPath(context, Environment.getExternalStorageDirectory().getPath());
    }
    public void scanPath(Context context, String pathA) {
        AsyncFileLogger.info("[mediaStoreScan] pathA " + pathA);
        // With mimeTypes null the scanner determines the types itself. Results reach only the log
        // callbacks below.
        MediaScannerConnection.scanFile(context, new String[]{pathA}, null, new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                AsyncFileLogger.debug("[mediaStoreScan] connected");
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                AsyncFileLogger.info("[mediaStoreScan] onScanCompleted "+path+" uri "+uri.toString());
            }
        });
    }

}
