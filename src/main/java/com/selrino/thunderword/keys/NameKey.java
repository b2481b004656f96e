package com.selrino.thunderword.keys;

/**
 * Name-based key.
 */
public class NameKey {
    /** The name key value */
    public final String name;

    /**
     * name is final, so a key never changes after construction.
     */
    public NameKey(String name) {
        this.name = name;
    }
}
