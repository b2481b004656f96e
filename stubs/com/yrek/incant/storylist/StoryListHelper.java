package com.yrek.incant.storylist;

import android.content.Context;

import com.yrek.incant.Story;

import java.util.ArrayList;

/**
 * Stand-in for the Incant story browser's list helper (outside code no registry serves): adds a
 * story unless the list already holds one with its hash or holds limit stories.
 */
public class StoryListHelper {
    public static void addStory(Context context, Story story, ArrayList<Story> stories, int limit) {
        if (stories.size() >= limit) {
            return;
        }
        for (Story s : stories) {
            if (s.getHash() != null && s.getHash().equals(story.getHash())) {
                return;
            }
        }
        stories.add(story);
    }
}
