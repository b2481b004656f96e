package com.yrek.incant;

/**
 * Stand-in for the Incant story browser's launch setting (outside code no registry serves): the
 * story screen picked from the activity shortlist, as a StoryLauncher activity code.
 */
public class LaunchSettings {
    public static int activityCode;
}
