/*
 * Holds static story settings: three string keys, a fixed list of absolute directory paths, and
 * format names paired by index with integer codes.
 */
package com.selrino.prefs;

public class StoryConfig
{
	/**
	 * These keys are static but not final, so any code can reassign them at runtime.
	 */
	public static String sha256ToFileKey = "com.selrino.thunderword.STORY_SHA256_HASH_TO_FILE";
	public static String indexToSha256Key = "com.selrino.thunderword.STORY_INDEX_TO_SHA256_HASH";
	public static String mediaStoreIdToSha256Key = "com.selrino.thunderword.STORY_MEDIA_STORE_ID_TO_SHA256_HASH";

    /**
     * Plain path strings in a fixed order; nothing here checks that they exist on the device.
     */
    public static final String[] storyDirectories =
    {
        "/sdcard/story000/Glulx_Tests0",
        "/sdcard/story000/setZ",
        "/sdcard/story000/setA",
        "/sdcard/storyGames0",
        "/sdcard/storyGames1",
        "/storage/sdcard1",
        "/sdcard/storyGames_TechTest0"
    };

    /**
     * Twelve entries whose order matters, because storyCodes is read at the same index, e.g. index
     * 1, "glulx", pairs with 99.
     */
    public static final String[] storyFormats =
    {"z",
        "glulx",
        "blorb",
        "level9",
        "hugo",
        "magnetic",
        "alan2",
        "alan3",
        "tads2",
        "tads3",
        "quest",
        "squiffy"
    };

    // Parallel to storyFormats, one code per format
    public static final int[] storyCodes =
    {
        199, //z
        99, //glulx
        98, //blorb
        500, //level9
        800, //hugo
        900, //magnetic
        1000, //alan2
        1001, //alan3
        201, //tads2
        202, //tads3
        1100, //quest
        700, //squiffy
    };
}
