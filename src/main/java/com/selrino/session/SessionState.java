/*
 * Process-wide static session state: the current story, a name-to-story map kept in insertion
 * order, a count, a query string and a revision number.
 */
package com.selrino.session;

import com.selrino.session.model.StoryInfo;

import java.util.LinkedHashMap;

public class SessionState
{
    public static StoryInfo currentStory = null;
    public static LinkedHashMap<String, StoryInfo> storiesByName = new LinkedHashMap<String, StoryInfo>(3);
    public static int activeCount = 0;
    public static String currentQuery = "";
    public static int revision = 0;
}
