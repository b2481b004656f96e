package com.selrino.thunderword.keys;

/**
 * "PayloadToEngine": one RemGlk input payload on its way to the engine. windowIndex is the Glk
 * window the input is for (-1 for none) and generation the update generation it answers.
 */
public class FileRefPromptEvent {
    public final String payload;
    public final int useIndicator;
    public final int windowIndex;
    public final long generation;

    public FileRefPromptEvent(String payload, int useIndicator, int windowIndex, long generation) {
        this.payload = payload;
        this.useIndicator = useIndicator;
        this.windowIndex = windowIndex;
        this.generation = generation;
    }
}
