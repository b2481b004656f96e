package com.selrino.thunderword.events;

/**
 * Posted with no data by ConfigChangeHelper when debugEnabled first turns true.
 */
public class StoryChangedEvent {
}
