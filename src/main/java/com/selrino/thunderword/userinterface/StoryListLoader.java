/*
 * Links stories found on the device to entries of the story CSV catalog, and builds Story lists
 * from stored hashes. matchStoryFilesToCsv loads stories and finds each one's file in the keep
 * directory. It hashes that file and copies the hash and file name into the first CSV entry with
 * the same story name, then marks mature descriptions and saves the CSV. collectIncantEntries
 * walks the engine groups, maps each stored hash to a file path through a SharedPreferences file,
 * and adds a Story named after that file.
 */
package com.selrino.thunderword.userinterface;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.hashing.FileHasher;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.prefs.EngineTable;
import com.selrino.prefs.StoryConfig;
import com.selrino.prefs.StoryFiles;
import com.selrino.storyfinding.StoryCsvEntry;
import com.selrino.storyfinding.StoryFindingHelper;
import com.yrek.incant.Story;
import com.yrek.incant.StoryCatalog;
import com.yrek.incant.storylist.StoryListHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class StoryListLoader {

    /**
     * StoryFindingHelper is initialized before loadStories fills the local list from
     * StoryCatalog.csv, and the rest of the method relies on that order.
     */
    public void matchStoryFilesToCsv(Context context) {

        ArrayList<Story> stories = new ArrayList<Story>();

        StoryFindingHelper.initialize(context);
        StoryCatalog.loader.loadStories(stories, StoryCatalog.csv, context);

        File downloadKeepDir = Story.getDownloadKeepDir(context);

        AsyncFileLogger.info("[IncantHash] foundEntries: " + StoryCatalog.csv.entries.size() + " downloadKeepDir " + downloadKeepDir);
        // newline separated list of the file names in the keep directory
        StringBuilder keepFileNameList = new StringBuilder();
        // The leading newline means every name, the first one included, is preceded by "\n", which
        // the search below depends on.
        keepFileNameList.append("\n");

        File[] keepFiles = downloadKeepDir.listFiles();
        // listFiles gives null when the directory cannot be listed; the name list then stays "\n"
        // and no search finds a match.
        if (keepFiles != null) {
            for (int fileIndex = 0; fileIndex < keepFiles.length; fileIndex++) {
                keepFileNameList.append(keepFiles[fileIndex].getName());
                keepFileNameList.append("\n");
            }
        }

        String keepFileNames = keepFileNameList.toString();
        int countMatchup = 0;

        int countCsvEntries = StoryCatalog.csv.entries.size();
        for (int i = 0; i < stories.size(); i++) {
            Story story = stories.get(i);

            String storyName = story.getName(context);
            String keepFileBaseName = "Incant__" + storyName;
            String keepFilePath = story.getKeepFilePath(context);

            if (storyName.startsWith("Life")) {
                AsyncFileLogger.warn("[IncantHash][CSV_matchup][WhereJim] trouble file: " + storyName + " keepFilePath: " + keepFilePath);
            }
            // The name must be followed by its extension's dot, so the first listed file named
            // "Incant__" plus the story name plus an extension is taken, not a longer name.
            int nameStart = keepFileNames.indexOf("\n" + keepFileBaseName + ".");
            // When no listed name matches, keepFilePath keeps the value from
            // story.getKeepFilePath.
            if (nameStart < 0) {
                AsyncFileLogger.warn("[IncantHash] foundKeepFilesPathsPileA failed to find? " + keepFileBaseName + " i " + i);
            } else {
                // Every name is followed by "\n", so nameEnd is found. For example,
                // "\nIncant__Foo.gblorb\n" yields "Incant__Foo.gblorb".
                int nameEnd = keepFileNames.indexOf("\n", nameStart + 1);
                keepFilePath = keepFileNames.substring(nameStart + 1, nameEnd);
            }

            final File keepFile = new File(downloadKeepDir, keepFilePath);
            File candidateFile = keepFile;
            // Falls back to the ".gblorb" and then the ".zblorb" spelling of a ".blorb" path. If
            // neither file exists, candidateFile is left as the ".zblorb" path, which the
            // missing-file log reports.
            if (!keepFile.exists()) {
                candidateFile = new File(downloadKeepDir, keepFilePath.replace(".blorb", ".gblorb"));
                if (!candidateFile.exists()) {
                    candidateFile = new File(downloadKeepDir, keepFilePath.replace(".blorb", ".zblorb"));
                }
            }

            if (candidateFile.exists()) {

                // The story records the name of the file that was actually found, which may be one
                // of the fallback spellings.
                story.setKeepFilePath(candidateFile.getName());
                String storyHash = FileHasher.hashFile(candidateFile);

                if (storyName.startsWith("Life")) {
                    AsyncFileLogger.warn("[IncantHash][CSV_matchup][WhereJim] CHECKPOINTA trouble file: " + storyName + " keepFilePath: " + keepFilePath + " hash " + storyHash);
                }

                boolean foundInLoop = false;
                int entryIndex = 0;
                // Exact name comparison, and the first matching entry wins. After the break,
                // entryIndex is that entry's index.
                for (entryIndex = 0; entryIndex < countCsvEntries; entryIndex++) {
                    if (StoryCatalog.csv.entries.get(entryIndex).getStoryName().equals(storyName)
                    ){
                        foundInLoop = true;
                        break;
                    }
                }
                if (foundInLoop) {
                    countMatchup++;
                    StoryCsvEntry csvEntry = StoryCatalog.csv.entries.get(entryIndex);
                    if (storyName.startsWith("Life")) {
                        AsyncFileLogger.warn("[IncantHash][CSV_matchup][WhereJim] CHECKPOINTB trouble file: " + storyName + " keepFilePath: " + keepFilePath + " hash " + storyHash + " i " + i + " c " + entryIndex);
                    }

                    csvEntry.hash = storyHash;
                    // The file name is stored without its "Incant__" prefix, so "Incant__Foo.z5"
                    // becomes "Foo.z5".
                    csvEntry.fileName = candidateFile.getName().replace("Incant__", "");

                    //Maturity Ratings
                    String lowerDescription = csvEntry.description.toLowerCase(Locale.US);
                    if (lowerDescription.contains("mature")) {
                        csvEntry.matureRating = 1;
                    } else if (lowerDescription.contains("adult")) {
                        csvEntry.matureRating = 1;
                    } else if (lowerDescription.contains("porno")) {
                        csvEntry.matureRating = 1;
                    }
                }

                if (!foundInLoop) {
                    AsyncFileLogger.warn("[CSV_matchup][WhereJim] CSV object NOT found " + storyName + " i " + i);
                }

            } else {
                AsyncFileLogger.warn("[IncantHash][CSV_matchup][WhereJim] missing file? " + candidateFile + " storyNameSanitizedWithoutExtension: " + keepFileBaseName + " size " + candidateFile.length());
            }
        }

        AsyncFileLogger.warn("[CSV_matchup] countMatchup " + countMatchup + " of CSV " + countCsvEntries + " stories.size? " + stories.size());

        for (int i = 0; i < countCsvEntries; i++) {
            StoryCsvEntry csvEntry = StoryCatalog.csv.entries.get(i);
            if (csvEntry.title.startsWith("Life")) {
                String logCsvAndHash = "[CSV_matchup][WhereJim] startsWith 'Life' hash? " + csvEntry.title + " fileName: " + csvEntry.fileName
                        + " id? " + csvEntry.id
                        + " c " + i;
                AsyncFileLogger.warn(logCsvAndHash);
            }
            // Any entry whose hash has fewer than 8 characters, including one that no story
            // matched, is logged as missing a hash.
            if (csvEntry.hash.length() < 8) {
                String warn = "[CSV_matchup][WhereJim] MISSING hash? " + csvEntry.title + " descriptiveFilename: " + csvEntry.fileName
                        + " lang " + csvEntry.language
                        + " id? " + csvEntry.id
                        + " c " + i
                        + " gen " + csvEntry.getStoryName();
                AsyncFileLogger.warn(warn);
            }
        }

        String csvPath = "/sdcard/Incant_saveList_withhash0.csv";
        // The CSV is written after all entries are updated, so the saved file contains the new
        // hashes and file names.
        StoryCatalog.csv.saveCsv(context, csvPath);
    }

    /**
     * Starts at group index 1, so index 0 of EngineTable.groupIds is never read. For each hash, it
     * adds a Story carrying that hash and its group.
     */
    public void collectIncantEntries(ArrayList<Story> stories, Context context) {

        SharedPreferences sharedPref = context.getSharedPreferences(StoryConfig.sha256ToFileKey, Context.MODE_PRIVATE);
        int groupIndex = 1;
        for (int engineIndex = groupIndex; engineIndex < EngineTable.groupIds.length; engineIndex++) {
            int gameGroup = EngineTable.groupIds[engineIndex];
            String gameGroupName = EngineTable.groupNames[engineIndex];
            String[] hashes = StoryFiles.listStoryHashes(context, gameGroup);
            for (int i = 0; i < hashes.length; i++) {
                String hash = hashes[i];

                try {
                    new URL("http://findhash");
                } catch (MalformedURLException e) {
                    AsyncFileLogger.logException("Bad URL on CSV list generation ", e, new Object[0]);
                }
                URL imageUrl = null;
                try {
                    imageUrl = new URL("file://sdcard/image0.png");
                } catch (MalformedURLException e) {
                    AsyncFileLogger.logException("Bad URL for Image on CSV list generation ", e, new Object[0]);
                }

                hash.substring(0, 4);
                // The preference file maps each hash to a file path. A hash with no path is
                // logged, reported to ErrorLog and skipped.
                String filePath = sharedPref.getString(hash, null);
                if (filePath == null) {
                    AsyncFileLogger.warn("[CSV_matchup] Life on Mars??????! file path null for " + hash);
                    ErrorLog.log(19, "SD", 800, "path_missing_for_hash", hash, null, null);

                    continue;
                }
                if (filePath.contains("Life")) {
                    AsyncFileLogger.warn("[CSV_matchup] Life on Mars??????! filePath for " + hash + " is " + filePath);
                }

                File storyFile = new File(filePath);

                String gameName = storyFile.getName();
                gameName = gameName.replace("Incant__", "");

                // The display name drops the prefix, turns underscores into spaces and removes the
                // last extension, so "Incant__My_Story.z5" becomes "My Story". The dotPos > 0
                // check keeps a leading dot.
                String gameNameAdjusted = gameName.replace("_", " ");
                int dotPos = gameNameAdjusted.lastIndexOf(".");
                if (dotPos > 0) {
                    gameNameAdjusted = gameNameAdjusted.substring(0, dotPos);
                }
                // imageUrl is null if its URL could not be built, and the Story receives it either
                // way.
                Story story = new Story(gameNameAdjusted, "", "",
                        "", hash, imageUrl, gameGroup);

                StoryListHelper.addStory(context, story, stories, 1000);
            }
        }
    }
}
