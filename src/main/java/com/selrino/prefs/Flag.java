/*
 * Holds one public boolean that holders of the same instance can read and change in place.
 */
package com.selrino.prefs;

/**
 * Mutable boolean wrapper.
 */
public class Flag {
    public boolean enabled = false;

    /**
     * The constructor's argument replaces the field's false default.
     */
    public Flag(boolean enabled) {
        this.enabled = enabled;
    }
}
