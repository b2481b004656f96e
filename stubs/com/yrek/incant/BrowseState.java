package com.yrek.incant;

import android.view.animation.Animation;

import java.util.ArrayList;

/**
 * Stand-in for the Incant story browser's shared state (outside code no registry serves): what the
 * home screen hands the story browse screen before it starts it.
 */
public class BrowseState {
    public static String filterText = "";
    public static boolean filterActive = false;
    public static ArrayList<Story> storyList = new ArrayList<>();
    public static int shortlistNamesResId;
    public static int shortlistValuesResId;
    public static int shortlistMode;
    public static boolean shortlistEnabled;
    public static Animation shakeAnimation;
}
