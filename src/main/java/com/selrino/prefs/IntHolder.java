package com.selrino.prefs;

/**
 * Mutable integer wrapper.
 */
public class IntHolder {
    /**
     * A shared instance lets callers see changes made through any reference.
     */
    public int value = 0;

    /**
     * @param initial Initial value
     */
    public IntHolder(int initial) {
        this.value = initial;
    }
}
