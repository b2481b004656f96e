package com.selrino.thunderword;

/**
 * Handle that the home screen creates once, on the first story browse, and keeps in
 * EngineState.engineHandle.
 */
public class StoryRegistry {
}
