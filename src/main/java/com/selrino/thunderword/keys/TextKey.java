package com.selrino.thunderword.keys;

/**
 * Text-based key.
 */
public class TextKey {
    /** The text key value */
    public final String text;

    /**
     * text is final, so a key never changes after construction.
     */
    public TextKey(String text) {
        this.text = text;
    }
}
