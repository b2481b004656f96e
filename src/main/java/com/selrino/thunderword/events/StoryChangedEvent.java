package com.selrino.thunderword.events;

/**
 * Posted with no data by ConfigChangeHelper when storagePermissionConfirmed first turns true.
 */
public class StoryChangedEvent {
}
