package com.yrek.incant;

/**
 * Stand-in for an Incant story-browser class that the app only carries in its holder objects
 * (outside code no registry serves); nothing calls a member of it.
 */
public class StoryEngine {
}
