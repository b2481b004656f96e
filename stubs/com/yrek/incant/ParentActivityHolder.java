package com.yrek.incant;

import android.app.Activity;

/**
 * Stand-in for the Incant story browser's holder of the activity that story screens are started
 * from (outside code no registry serves). Null when no browser screen holds it.
 */
public class ParentActivityHolder {
    public static Activity storyParentActivity;
}
