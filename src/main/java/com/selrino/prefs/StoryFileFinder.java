/*
 * Finds story files and candidate storage roots by walking the file system directly rather than
 * through MediaStore. Each list method recurses depth-first from root, matches lower-cased file
 * names against a fixed set of suffixes and returns the matches in listFiles order, with
 * subdirectory results inserted in place. Only listStoryFiles skips folders named
 * ThunderwordData0. listStorageRoots gathers paths that can be handed to these walkers as roots.
 * Its list may contain duplicates and paths that do not exist.
 */
package com.selrino.prefs;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.selrino.apphelpersa.logging.AsyncFileLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class StoryFileFinder {

    /**
     * When root is unreadable or not a directory, listFiles returns null and the method returns an
     * empty list instead of throwing; the same holds at every level of the recursion. isDirectory
     * follows symbolic links, so linked directories are walked too.
     */
    public static List<File> listStoryFiles(File root) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    String name = file.getName();
                    // The match is on the exact folder name at any depth, and its whole subtree is
                    // left out.
                    if (name.equals("ThunderwordData0")) {
                        AsyncFileLogger.debug("[storySearch] skipping folder "+name);
                    } else {
                        inFiles.addAll(listStoryFiles(file));
                    }
                } else {
                    // Lower-casing with Locale.US keeps the match independent of the device
                    // locale, so GAME.ULX matches .ulx.
                    String lowerName = file.getName().toLowerCase(Locale.US);
                    // The suffix tests are separate ifs, but no suffix here ends with another, so
                    // a file is added at most once.
                    if (lowerName.endsWith(".glb")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".gblorb")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".ulx")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }
    /**
     * Unlike listStoryFiles, this walker does not skip ThunderwordData0 folders.
     */
    public static List<File> listBlorbFiles(File root) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(listBlorbFiles(file));
                } else {
                    String lowerName = file.getName().toLowerCase(Locale.US);
                    // A name ending in .gblorb or .zblorb does not end with .blorb, because the
                    // dot must sit right before the b, so such files are not listed here.
                    if (lowerName.endsWith(".blb")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".blorb")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }
    /**
     * Covers .z1 through .z8 plus .zlb and .zblorb. A name such as game.z10 matches none of them,
     * since its last three characters are z10.
     */
    public static List<File> listZcodeFiles(File root) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(listZcodeFiles(file));
                } else {
                    String lowerName = file.getName().toLowerCase(Locale.US);
                    if (lowerName.endsWith(".zlb")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".zblorb")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".z8")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".z7")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".z6")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".z5")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".z4")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".z3")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".z2")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".z1")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }
    /**
     * Walks the whole tree for the single suffix .squiffy.
     */
    public static List<File> listSquiffyFiles(File root) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(listSquiffyFiles(file));
                } else {
                    String lowerName = file.getName().toLowerCase(Locale.US);
                    if (lowerName.endsWith(".squiffy")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * Matches .sna and .l9 names; neither suffix ends with the other.
     */
    public static List<File> listSnaFiles(File root) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(listSnaFiles(file));
                } else {
                    String lowerName = file.getName().toLowerCase(Locale.US);
                    if (lowerName.endsWith(".sna")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".l9")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * Matches .hex and .hugo names.
     */
    public static List<File> listHexFiles(File root) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(listHexFiles(file));
                } else {
                    String lowerName = file.getName().toLowerCase(Locale.US);
                    if (lowerName.endsWith(".hex")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".hugo")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * .magnetic does not end with .mag, so each matching file is added once.
     */
    public static List<File> listMagneticFiles(File root) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(listMagneticFiles(file));
                } else {
                    String lowerName = file.getName().toLowerCase(Locale.US);
                    if (lowerName.endsWith(".mag")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".magnetic")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * Walks the whole tree for the single suffix .acd.
     */
    public static List<File> listAcdFiles(File root) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(listAcdFiles(file));
                } else {
                    String lowerName = file.getName().toLowerCase(Locale.US);
                    if (lowerName.endsWith(".acd")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * Walks the whole tree for the single suffix .a3c.
     */
    public static List<File> listA3cFiles(File root) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(listA3cFiles(file));
                } else {
                    String lowerName = file.getName().toLowerCase(Locale.US);
                    if (lowerName.endsWith(".a3c")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * .t2x does not end with .t2, because its last three characters are t2x, so each file is added
     * once.
     */
    public static List<File> listGamFiles(File root) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(listGamFiles(file));
                } else {
                    String lowerName = file.getName().toLowerCase(Locale.US);
                    if (lowerName.endsWith(".gam")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".t2")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".t2x")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * As with the .t2 pair, .t3x does not end with .t3.
     */
    public static List<File> listT3Files(File root) {
        ArrayList<File> inFiles = new ArrayList<>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    inFiles.addAll(listT3Files(file));
                } else {
                    String lowerName = file.getName().toLowerCase(Locale.US);
                    if (lowerName.endsWith(".t3")) {
                        inFiles.add(file);
                    }
                    if (lowerName.endsWith(".t3x")) {
                        inFiles.add(file);
                    }
                }
            }
        }
        return inFiles;
    }

    /**
     * Roots are appended in a fixed order. StoryConfig.storyDirectories come first, then the
     * external media dirs on API 21 and later, then the app's external files dirs and any volume
     * roots derived from them on API 19 and later. Four environment variables follow when they are
     * set and non-empty, and the public Downloads folder comes last. No de-duplication or
     * existence check is done.
     */
    public static ArrayList<String> listStorageRoots(Context context) {
        // add some initial expected unique search roots
        ArrayList<String> roots = new ArrayList<>(Arrays.asList(StoryConfig.storyDirectories));


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Entries can be null for a volume that is not currently available, hence the null
            // checks here and below.
            File[] list = context.getExternalMediaDirs();
            for (int index = 0; index < list.length; index++) {
                if (list[index] != null) {
                    Log.i("AppStartupCommonA", "Paths.java related, post-LOLLIPOP getExternalMediaDirs " + list[index]);
                    roots.add(list[index].getPath());
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // app-specific external files directories; a path like /storage/XXXX-XXXX/... also adds its volume root
            File[] list = context.getExternalFilesDirs(null);
            for (int index = 0; index < list.length; index++) {
                if (list[index] != null) {
                    Log.i("AppStartupCommonA", "Paths.java related, post-KITKAT getExternalFilesDirs " + list[index]);
                    roots.add(list[index].getPath());
                    String path = list[index].getPath();
                    // Example: /storage/1A2B-3C4D/Android/data has '-' at index 13 and '/' at
                    // index 18, so /storage/1A2B-3C4D is added as well. Paths under
                    // /storage/emulated are left out. The length test against a 19-character
                    // literal guarantees that both indices exist.
                    if (!path.startsWith("/storage/emulated") && path.length() >= "/storage/DEAD-BEEF/".length()) {
                        if (path.charAt(13) == '-' && path.charAt(18) == '/') {
                            String volumeRoot = path.substring(0, 18);
                            Log.i("AppStartupCommonA", "Paths.java related, post-KITKAT getExternalFilesDirs TARGET MATCH " + path + " to " + volumeRoot);
                            roots.add(volumeRoot);
                        }
                    }
                }
            }
        }

        // add paths from an environment variable
        String second = System.getenv("SECONDARY_STORAGE");
        // Each variable's value is added as a single entry, without splitting or checking it.
        if (second!=null && second.length()>0) {
            Log.i("AppStartupCommonA", "Paths.java related, SECONDARY_STORAGE " + second);
            roots.add(second);
        }
        // add paths from an environment variable
        String ext = System.getenv("EXTERNAL_SDCARD_STORAGE");
        if (ext!=null && ext.length()>0) {
            Log.i("AppStartupCommonA", "Paths.java related, EXTERNAL_SDCARD_STORAGE " + ext);
            roots.add(ext);
        }
        // add paths from an environment variable
        String otg = System.getenv("USBOTG_STORAGE");
        if (otg!=null && otg.length()>0) {
            Log.i("AppStartupCommonA", "Paths.java related, USBOTG_STORAGE " + otg);
            roots.add(otg);
        }
        // add path from an environment variable
        String ext2 = System.getenv("EXTERNAL_STORAGE");
        if (ext2!=null && ext2.length()>0) {
            Log.i("AppStartupCommonA", "Paths.java related, EXTERNAL_STORAGE " + ext2);
            roots.add(ext2);
        }

        // add the public downloads folder
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The Downloads path is added whether or not the folder exists.
        if (download!=null) {
            Log.i("AppStartupCommonA", "Paths.java related, getExternalStoragePublicDirectory DIRECTORY_DOWNLOADS " + download);
            roots.add(download.getPath());
        }

        // A new list is built on each call and may hold the same path more than once.
        return roots;
    }
}
