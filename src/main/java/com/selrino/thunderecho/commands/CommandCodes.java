/*
 * Static int tables that pair numeric command codes with label ids from Codes, with no methods and
 * no runtime checks. Four pairs line up index by index: commandIds with commandLabels (201 entries
 * each), usefulCodesA with usefulLabelsA (5), usefulVisualCodesA with usefulVisualLabelsA (31),
 * and textFictionCodes with textFictionLabels (7). shortCodes has no label array of its own. Each
 * smaller pair repeats, entry for entry, a code and label that already sit at matching indexes in
 * the main pair; the two _FRIENDLY labels are the only exception. The label for a code is the
 * entry at the index where that code sits in its companion array.
 */
package com.selrino.thunderecho.commands;

import com.selrino.thunderecho.CodeDefinitions.Codes;

/**
 * Holds only public static final arrays. final fixes each array reference but not its elements, so
 * a write to an element through any of these fields is seen by every reader. Leading digits follow
 * the label families in commandLabels. For example, 3000 to 3031 line up with the STORY_DATABASE
 * labels, 6100 to 6254 with the REMGLK_INIT_SCREENSIZE labels, and 80000 to 82000 with the
 * MACRO_CODE labels.
 */
public class CommandCodes {

    /**
     * Master code list; commandLabels holds each code's label at the same index. Both arrays have
     * 201 entries, so an insert or delete in one must be matched at the same position in the
     * other, or every later pair shifts. Example: 5490 is at index 75 and pairs with
     * ONOPEN_SET_DEFAULT_ACTIVITY_PROXY_TEXT_FICTION_TW, and 5590 at index 83 pairs with
     * OPEN_ACTIVITY_PROXY_TEXT_FICTION_TW. The values are distinct, so each code maps to one
     * index. They are not sorted, though: 5600 and 5601 (indexes 76 and 77) come before 5500, so
     * finding a code needs a linear scan rather than a binary search.
     */
    public static final int[] commandIds = new int[] {

            1000, 1001, 1002, 1003,

            1010, 1011,

            1020, 1021,

            1022, 1023,

            1024, 1025,

            1030, 1031,

            1100, 1101, 1102, 1103, 1104,

            2000, 2001, 2010, 2011,

            3000,
            3010,
            3011,
            3012,
            3013,
            3020, 3021, 3022, 3023, 3024, 3025, 3026, 3027, 3028, 3029, 3030, 3031,

            4000,
            4010,
            4100,
            4201, 4202,
            4300, 4301, 4302,

            5000, 5001,
            5010, 5011,
            5100, 5101, 5102, 5110, 5111, 5120, 5121,
            5200, 5201, 5202,
            5300, 5301, 5302, 5303,

            5310, 5311, 5312, 5313,

            5400, 5401, 5402, 5403, 5404, 5490,

            5600, 5601,
            5500, 5501, 5502, 5503, 5504, 5590,

            6000, 6010, 6011, 6020, 6021,

            6100, 6110, 6111, 6120, 6121, 6122, 6130, 6131, 6140, 6141, 6150, 6151,

            6200, 6201, 6202, 6203, 6204, 6205,
            6250, 6251, 6252, 6253, 6254,

            7000, 7001, 7002, 7003,
            7100, 7101, 7102,

            8000, 8001, 8002, 8003, 8004, 8005,

            8010, 8011, 8012, 8013, 8014, 8015, 8016, 8017, 8018,

            9000,
            9100, 9101, 9102, 9103,

            9104, 9105, 9106, 9107,

            10000, 10001,

            11000, 11001, 11002, 11003, 11004, 11005, 11006, 11007, 11008, 11009,

            12000, 12001, 12002,
            12100, 12101,

            12300, 12301,
            12400, 12401,

            12500, 12501, 12510, 12511,

            13000, 13001,
            13100,
            14000, 14001,

            14100, 14101,

            80000, 80001,

            80002, 80003,

            80004, 80005, 80006,

            81000, 81001,

            82000,

            89000, 89001,

            97000, 97001,
            97010, 97011,
            97020, 97021,

            97100, 97101,

            98000, 98001,
            98100,
            98101,
            98200,
            99000

    };

    /**
     * The label of each code in commandIds, at the same index: string ids built from named
     * constants in Codes, so its numbers are whatever Codes defines. Nothing here checks that they
     * are distinct from each other or from commandIds. usefulLabelsA,
     * usefulVisualLabelsA and most of textFictionLabels reuse names from this list, so changing a
     * constant in Codes changes all of them together.
     */
    public static final int[] commandLabels = new int[] {

            Codes.SETTING_NEWLINE_CONSOLIDATION_OFF,
            Codes.SETTING_NEWLINE_CONSOLIDATION_ON,
            Codes.SETTING_NEWLINE_CONSOLIDATION_SYMBOL_OFF,
            Codes.SETTING_NEWLINE_CONSOLIDATION_SYMBOL_CR_ON,

            Codes.SETTING_STORY_PROMPT_CONTEXT_KEYBOARD_OFF,
            Codes.SETTING_STORY_PROMPT_CONTEXT_KEYBOARD_DETECT,

            Codes.SETTING_STORY_PROMPT_STRIP_PROMPT_OFF,
            Codes.SETTING_STORY_PROMPT_STRIP_PROMPT_DETECT,

            Codes.SETTING_STORY_FIRST_WHITESPACE_STRIP_OFF,
            Codes.SETTING_STORY_FIRST_WHITESPACE_STRIP_DETECT,

            Codes.SETTING_STORY_POST_PRODUCTION_TRIM_LEAD_END_OFF,
            Codes.SETTING_STORY_POST_PRODUCTION_TRIM_LEAD_END_DETECT,

            Codes.SETTING_STORY_STATUS_TEXTGRID_SHRINK_OFF,
            Codes.SETTING_STORY_STATUS_TEXTGRID_SHRINK_ON,

            Codes.SETTING_GLK_TIMER_OVERRIDE_OFF,
            Codes.SETTING_GLK_TIMER_OVERRIDE_STOP_TICKS,
            Codes.SETTING_GLK_TIMER_OVERRIDE_LOW_TO_150MS,
            Codes.SETTING_GLK_TIMER_OVERRIDE_LOW_TO_500MS,
            Codes.SETTING_GLK_TIMER_OVERRIDE_LOW_TO_750MS,

            Codes.STORY_RUNTIME_SCRIPT_UNREGISTER,
            Codes.STORY_RUNTIME_SCRIPT_REGISTER,
            Codes.STORY_RUNTIME_SCRIPT_DISABLE_FOR_STORY,
            Codes.STORY_RUNTIME_SCRIPT_ENABLE_FOR_STORY,

            Codes.STORY_DATABASE_SEARCH_ALL,
            Codes.STORY_DATABASE_PURGE_ALL,
            Codes.STORY_DATABASE_SEARCH_METHOD_MEDIASTORE,
            Codes.STORY_DATABASE_SEARCH_METHOD_CRAWL,
            Codes.STORY_DATABASE_SEARCH_MEDIASTORE_TICKLE,
            Codes.STORY_DATABASE_SHARE_ALL,
            Codes.STORY_DATABASE_SHARE_GLULX,
            Codes.STORY_DATABASE_SHARE_ZMACHINE,
            Codes.STORY_DATABASE_SHARE_LEVEL9,
            Codes.STORY_DATABASE_SHARE_BLORB,
            Codes.STORY_DATABASE_SHARE_HUGO,
            Codes.STORY_DATABASE_SHARE_MAGNETIC_SCROLLS,
            Codes.STORY_DATABASE_SHARE_ALAN_2,
            Codes.STORY_DATABASE_SHARE_ALAN_3,
            Codes.STORY_DATABASE_SHARE_TADS_2,
            Codes.STORY_DATABASE_SHARE_TADS_3,
            Codes.STORY_DATABASE_SHARE_QUEST,

            Codes.ENGINE_UNLOAD_ENGINE,
            Codes.ENGINE_UNLOAD_UNLOAD_APP,
            Codes.ENGINE_RESTART_STORY,
            Codes.ENGINE_SET_DEFAULT_GLULX_GLULXE,
            Codes.ENGINE_SET_DEFAULT_GLULX_GIT,
            Codes.ENGINE_SET_DEFAULT_Z_BOCFEL,
            Codes.ENGINE_SET_DEFAULT_Z_FROTZ,
            Codes.ENGINE_SET_DEFAULT_Z_NITFOL,

            Codes.ACTIVITY_CURRENT_CLOSE,
            Codes.ACTIVITY_CURRENT_OPEN,
            Codes.ACTIVITY_SUBMERGE_ACTIVITY,
            Codes.ACTIVITY_SURFACE_ACTIVITY,
            Codes.ACTIVITY_TYPEFACE_DEFAULT,
            Codes.ACTIVITY_TYPEFACE_LARGER0,
            Codes.ACTIVITY_TYPEFACE_LARGER1,
            Codes.ACTIVITY_TYPEFACE_SMALLER0,
            Codes.ACTIVITY_TYPEFACE_SMALLER1,
            Codes.ACTIVITY_TYPEFACE_USER0,
            Codes.ACTIVITY_TYPEFACE_USER1,
            Codes.ACTIVITY_IMMERSIVE_OFF,
            Codes.ACTIVITY_IMMERSIVE_ON_MAX,
            Codes.ACTIVITY_IMMERSIVE_ON_NOTOP,
            Codes.ACTIVITY_INPUT_BOX_ALL_OFF,
            Codes.ACTIVITY_INPUT_BOX_TOP_ON,
            Codes.ACTIVITY_INPUT_BOX_BOTTOM_ON,
            Codes.ACTIVITY_INPUT_BOX_INLINE_ON,

            Codes.WEBSOCKET_PLAYER_INPUT_ROUTING_OFF,
            Codes.WEBSOCKET_PLAYER_INPUT_ROUTING_ENGINE,
            Codes.WEBSOCKET_PLAYER_INPUT_ROUTING_REMOTEKEYBOARD,
            Codes.WEBSOCKET_PLAYER_INPUT_ROUTING_TEXT_FICTION_TW,

            Codes.ONOPEN_SET_DEFAULT_ACTIVITY_HEADLESS,
            Codes.ONOPEN_SET_DEFAULT_ACTIVITY_SCROLL_BIDIR,
            Codes.ONOPEN_SET_DEFAULT_ACTIVITY_SCROLL,
            Codes.ONOPEN_SET_DEFAULT_ACTIVITY_FLEXIBLE,
            Codes.ONOPEN_SET_DEFAULT_ACTIVITY_TWO_WINDOWS,
            Codes.ONOPEN_SET_DEFAULT_ACTIVITY_PROXY_TEXT_FICTION_TW,

            Codes.OPEN_ACTIVITY_HEADLESS_SILENT_LAUNCH_OFF,
            Codes.OPEN_ACTIVITY_HEADLESS_SILENT_LAUNCH_ON,
            Codes.OPEN_ACTIVITY_HEADLESS,
            Codes.OPEN_ACTIVITY_SCROLL_BIDIR,
            Codes.OPEN_ACTIVITY_SCROLL,
            Codes.OPEN_ACTIVITY_FLEXIBLE,
            Codes.OPEN_ACTIVITY_TWO_WINDOWS,
            Codes.OPEN_ACTIVITY_PROXY_TEXT_FICTION_TW,

            Codes.REMGLK_INIT_SUPPORTED_DEFAULT,
            Codes.REMGLK_INIT_SUPPORTED_GRAPHICS_OFF,
            Codes.REMGLK_INIT_SUPPORTED_GRAPHICS_ON,
            Codes.REMGLK_INIT_SUPPORTED_HYPERLINKS_OFF,
            Codes.REMGLK_INIT_SUPPORTED_HYPERLINKS_ON,

            Codes.REMGLK_INIT_SCREENSIZE_DEFAULT,
            Codes.REMGLK_INIT_SCREENSIZE_80X25_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_96X25_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_132X25_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_132X28_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_148X28_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_60X30_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_40X30_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_80X20_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_132X20_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_60X20_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_50X18_MODE0,

            Codes.REMGLK_INIT_SCREENSIZE_LINES36,
            Codes.REMGLK_INIT_SCREENSIZE_LINES40,
            Codes.REMGLK_INIT_SCREENSIZE_LINES48,
            Codes.REMGLK_INIT_SCREENSIZE_LINES64,
            Codes.REMGLK_INIT_SCREENSIZE_LINES96,
            Codes.REMGLK_INIT_SCREENSIZE_LINES128,
            Codes.REMGLK_INIT_SCREENSIZE_COLUMNS64,
            Codes.REMGLK_INIT_SCREENSIZE_COLUMNS68,
            Codes.REMGLK_INIT_SCREENSIZE_COLUMNS72,
            Codes.REMGLK_INIT_SCREENSIZE_COLUMNS76,
            Codes.REMGLK_INIT_SCREENSIZE_COLUMNS160,

            Codes.GLK_WINDOW_OVERRIDE_BACKGROUND_COLOR_OFF,
            Codes.GLK_WINDOW_OVERRIDE_BACKGROUND_COLOR_BLACK,
            Codes.GLK_WINDOW_OVERRIDE_BACKGROUND_COLOR_WHITE,
            Codes.GLK_WINDOW_OVERRIDE_BACKGROUND_COLOR_TRANSPARENT,
            Codes.GLK_WINDOW_OVERRIDE_TEXT_COLOR_OFF,
            Codes.GLK_WINDOW_OVERRIDE_TEXT_COLOR_BLACK,
            Codes.GLK_WINDOW_OVERRIDE_TEXT_COLOR_WHITE,

            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_OFF,
            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_10,
            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_25,
            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_50,
            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_100,
            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_1024,

            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_AGE_10MIN,
            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_AGE_30MIN,
            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_AGE_2HOURS,
            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_AGE_8HOURS,
            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_AGE_12HOURS,
            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_AGE_24HOURS,
            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_AGE_96HOURS,
            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_AGE_7DAYS,
            Codes.START_SCREEN_RECENT_FOUND_STORIES_LIST_AGE_30DAYS,

            Codes.MISC_APP_ERROR_ZERO_OUT,
            Codes.MISC_WEBSERVER_NONSECURE_STOP,
            Codes.MISC_WEBSERVER_NONSECURE_START,
            Codes.MISC_WEBSERVER_SECURE_STOP,
            Codes.MISC_WEBSERVER_SECURE_START,

            Codes.MISC_WEBSOCKET_SERVER_NONSECURE_STOP,
            Codes.MISC_WEBSOCKET_SERVER_NONSECURE_START,
            Codes.MISC_WEBSOCKET_SERVER_SECURE_STOP,
            Codes.MISC_WEBSOCKET_SERVER_SECURE_START,

            Codes.PROXY_TEXT_FICTION_TW_SURFACE_ACTIVITY,
            Codes.PROXY_TEXT_FICTION_TW_SUBMERGE_ACTIVITY,

            Codes.STORY_LAUNCH_BUILTIN_0,
            Codes.STORY_LAUNCH_BUILTIN_1,
            Codes.STORY_LAUNCH_BUILTIN_2,
            Codes.STORY_LAUNCH_BUILTIN_3,
            Codes.STORY_LAUNCH_BUILTIN_4,
            Codes.STORY_LAUNCH_BUILTIN_5,
            Codes.STORY_LAUNCH_BUILTIN_6,
            Codes.STORY_LAUNCH_BUILTIN_7,
            Codes.STORY_LAUNCH_BUILTIN_8,
            Codes.STORY_LAUNCH_BUILTIN_9,

            Codes.ACTIVITY_WINDOW_OVERRIDE_BACKGROUND_COLOR_OFF,
            Codes.ACTIVITY_WINDOW_OVERRIDE_BACKGROUND_COLOR_BLACK,
            Codes.ACTIVITY_WINDOW_OVERRIDE_BACKGROUND_COLOR_WHITE,
            Codes.ACTIVITY_WINDOW_OVERRIDE_BACKGROUND_IMAGE_OFF,
            Codes.ACTIVITY_WINDOW_OVERRIDE_BACKGROUND_IMAGE_SET,

            Codes.ACTIVITY_TRANSCRIPT_SHARE_MESSAGE_HIDE,
            Codes.ACTIVITY_TRANSCRIPT_SHARE_MESSAGE_ENABLE,
            Codes.ACTIVITY_FIXED_STATUS_WINDOW_TOP_HIDE,
            Codes.ACTIVITY_FIXED_STATUS_WINDOW_TOP_ENABLE,

            Codes.ACTIVITY_INTERACTIVE_TEXT_RESIZE_TAP_DISABLE,
            Codes.ACTIVITY_INTERACTIVE_TEXT_RESIZE_TAP_ENABLE,
            Codes.ACTIVITY_INTERACTIVE_TEXT_RESIZE_PINCH_DISABLE,
            Codes.ACTIVITY_INTERACTIVE_TEXT_RESIZE_PINCH_ENABLE,

            Codes.REMGLK_SUBSTITUTE_STORY_ASSET_OFF,
            Codes.REMGLK_SUBSTITUTE_STORY_ASSET_SET,
            Codes.REMGLK_DELETE_GLKDATA_FILES,
            Codes.REMGLK_OUTPUT_TO_WEBSOCKET_STOP,
            Codes.REMGLK_OUTPUT_TO_WEBSOCKET_START,

            Codes.STORY_OUTPUT_TO_WEBSOCKET_HTML_STOP,
            Codes.STORY_OUTPUT_TO_WEBSOCKET_HTML_START,


            Codes.MACRO_CODE_SET_TEXT_FICTION_STRIP_A_OFF,
            Codes.MACRO_CODE_SET_TEXT_FICTION_STRIP_A_ON,

            Codes.MACRO_CODE_SET_COLOR_OVERRIDE_NIGHT_MODE_A_OFF,
            Codes.MACRO_CODE_SET_COLOR_OVERRIDE_NIGHT_MODE_A_ON,

            Codes.MACRO_CODE_INPUT_FIELDS_ALL_ON,
            Codes.MACRO_CODE_INPUT_FIELDS_ONLY_INLINE,
            Codes.MACRO_CODE_INPUT_FIELDS_ONLY_BOTTOM,

            Codes.MACRO_CODE_ACTIVITY_CHANGE_BIDIR_SCROLL,
            Codes.MACRO_CODE_ACTIVITY_CHANGE_TWO_WINDOW,

            Codes.MACRO_CODE_DATABASE_PURGE_SEARCH,


            Codes.MACRO_HELPER_PAUSE_1_SECOND,
            Codes.MACRO_HELPER_PAUSE_3_SECONDS,

            Codes.APP_BACKGROUND_SERVICE_AUTOSTART_OFF,
            Codes.APP_BACKGROUND_SERVICE_AUTOSTART_ON,
            Codes.APP_BACKGROUND_SERVICE_STOP,
            Codes.APP_BACKGROUND_SERVICE_START,
            Codes.APP_BACKGROUND_SERVICE_TOAST_START_OFF,
            Codes.APP_BACKGROUND_SERVICE_TOAST_START_ON,

            Codes.APP_INTEGRATED_REMOTEKEYBOARD_OFF,
            Codes.APP_INTEGRATED_REMOTEKEYBOARD_ON,

            Codes.APPDEV_RENDERING_ONSCREEN_DEBUG_OFF,
            Codes.APPDEV_RENDERING_ONSCREEN_DEBUG_ON,
            Codes.APPDEV_DOWNLAOD_ACTIVITY_OPEN,
            Codes.APPDEV_DOWNLAOD_LIST_A,
            Codes.APPDEV_REMGLK_JSON_ACTIVITY_LOG_OPEN,
            Codes.APPDEV_ABEND_INTERNAL_CRASH

    };

    /**
     * Codes with no label array of their own, so their labels come from commandLabels through
     * their index in commandIds. 2000, 2001, 2010 and 2011 sit at indexes 19 to 22, which pair
     * with STORY_RUNTIME_SCRIPT_UNREGISTER, REGISTER, DISABLE_FOR_STORY and ENABLE_FOR_STORY.
     * 12101 sits at index 159 and pairs with ACTIVITY_WINDOW_OVERRIDE_BACKGROUND_IMAGE_SET. None
     * of these five appear in usefulCodesA, usefulVisualCodesA or textFictionCodes.
     */
    public static final int[] shortCodes = new int[] {

            2000, 2001, 2010, 2011,

            12101
    };

    /**
     * All five values also appear in commandIds. Four of them (80002, 80003, 81000, 81001) are in
     * usefulVisualCodesA as well, so being in one table says nothing about being absent from
     * another.
     */
    public static final int[] usefulCodesA = new int[] {

            80002, 80003,

            81000, 81001,

            82000
    };

    /**
     * Five of the MACRO_CODE names that also appear in commandLabels. The text-fiction strip and
     * input-field macros from that list are not included here.
     */
    public static final int[] usefulLabelsA = new int[] {

            Codes.MACRO_CODE_SET_COLOR_OVERRIDE_NIGHT_MODE_A_OFF,
            Codes.MACRO_CODE_SET_COLOR_OVERRIDE_NIGHT_MODE_A_ON,

            Codes.MACRO_CODE_ACTIVITY_CHANGE_BIDIR_SCROLL,
            Codes.MACRO_CODE_ACTIVITY_CHANGE_TWO_WINDOW,

            Codes.MACRO_CODE_DATABASE_PURGE_SEARCH
    };

    /**
     * Every value also appears in commandIds, and the first four overlap usefulCodesA. The last row
     * is not sorted (6150 before 6140, 6202 after 6131), so order here carries no meaning a lookup
     * can rely on.
     */
    public static final int[] usefulVisualCodesA = new int[] {

            80002, 80003,

            81000, 81001,

            80004, 80005, 80006,

            1000, 1001, 1002, 1003,

            5100, 5101, 5102, 5110, 5111, 5120, 5121,

            5200, 5201, 5202,

            12400, 12401,

            6150, 6140, 6141, 6130, 6131, 6202, 6203, 6254
    };

    /**
     * 31 entries, every one also listed in commandLabels, but in a different order. For example,
     * 60X20 comes before 80X20 here, the reverse of commandLabels. An index in this array does not
     * line up with the same index in commandLabels. The trailing comma after COLUMNS160 is allowed
     * in a Java array initializer and adds no element.
     */
    public static final int[] usefulVisualLabelsA = new int[] {

            Codes.MACRO_CODE_SET_COLOR_OVERRIDE_NIGHT_MODE_A_OFF,
            Codes.MACRO_CODE_SET_COLOR_OVERRIDE_NIGHT_MODE_A_ON,

            Codes.MACRO_CODE_ACTIVITY_CHANGE_BIDIR_SCROLL,
            Codes.MACRO_CODE_ACTIVITY_CHANGE_TWO_WINDOW,

            Codes.MACRO_CODE_INPUT_FIELDS_ALL_ON,
            Codes.MACRO_CODE_INPUT_FIELDS_ONLY_INLINE,
            Codes.MACRO_CODE_INPUT_FIELDS_ONLY_BOTTOM,

            Codes.SETTING_NEWLINE_CONSOLIDATION_OFF,
            Codes.SETTING_NEWLINE_CONSOLIDATION_ON,
            Codes.SETTING_NEWLINE_CONSOLIDATION_SYMBOL_OFF,
            Codes.SETTING_NEWLINE_CONSOLIDATION_SYMBOL_CR_ON,

            Codes.ACTIVITY_TYPEFACE_DEFAULT,
            Codes.ACTIVITY_TYPEFACE_LARGER0,
            Codes.ACTIVITY_TYPEFACE_LARGER1,
            Codes.ACTIVITY_TYPEFACE_SMALLER0,
            Codes.ACTIVITY_TYPEFACE_SMALLER1,
            Codes.ACTIVITY_TYPEFACE_USER0,
            Codes.ACTIVITY_TYPEFACE_USER1,

            Codes.ACTIVITY_IMMERSIVE_OFF,
            Codes.ACTIVITY_IMMERSIVE_ON_MAX,
            Codes.ACTIVITY_IMMERSIVE_ON_NOTOP,

            Codes.ACTIVITY_FIXED_STATUS_WINDOW_TOP_HIDE,
            Codes.ACTIVITY_FIXED_STATUS_WINDOW_TOP_ENABLE,

            Codes.REMGLK_INIT_SCREENSIZE_60X20_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_80X20_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_132X20_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_60X30_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_40X30_MODE0,
            Codes.REMGLK_INIT_SCREENSIZE_LINES48,
            Codes.REMGLK_INIT_SCREENSIZE_LINES64,
            Codes.REMGLK_INIT_SCREENSIZE_COLUMNS160,
    };

    /**
     * Pairs index by index with textFictionLabels. 80000 and 80001 go with the _FRIENDLY strip
     * labels, 7100 to 7102 with the text-color override off, black and white, and 5600 and 5601
     * with silent headless launch off and on. In commandIds the same codes sit at indexes 175 to
     * 176, 116 to 118 and 76 to 77. There commandLabels gives the same names, except for the strip
     * pair, which it labels with the plain constants rather than the _FRIENDLY ones. Reordering
     * either array here breaks the pairing without raising any error.
     */
    public static final int[] textFictionCodes = new int[] {

            80000, 80001,

            7100, 7101, 7102,

            5600, 5601
    };

    /**
     * Seven entries. The first two are the _FRIENDLY variants, which are not in commandLabels,
     * unlike the plain MACRO_CODE_SET_TEXT_FICTION_STRIP_A constants. The other five names are
     * also in commandLabels.
     */
    public static final int[] textFictionLabels = new int[] {

            Codes.MACRO_CODE_SET_TEXT_FICTION_STRIP_A_OFF_FRIENDLY,
            Codes.MACRO_CODE_SET_TEXT_FICTION_STRIP_A_ON_FRIENDLY,

            Codes.GLK_WINDOW_OVERRIDE_TEXT_COLOR_OFF,
            Codes.GLK_WINDOW_OVERRIDE_TEXT_COLOR_BLACK,
            Codes.GLK_WINDOW_OVERRIDE_TEXT_COLOR_WHITE,

            Codes.OPEN_ACTIVITY_HEADLESS_SILENT_LAUNCH_OFF,
            Codes.OPEN_ACTIVITY_HEADLESS_SILENT_LAUNCH_ON
    };

}
