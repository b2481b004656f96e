package com.selrino.thunderword.enginestate;

/**
 * "EventNewStoryLaunchMainCalled": a new story launch was started from the home screen.
 */
public class ArrangeWindowsEvent {
}
