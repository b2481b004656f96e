/*
 * Carries the numeric id of a window, fixed at construction.
 */
package com.selrino.thunderword.events;

public class WindowEvent {
    public final int windowId;

    public WindowEvent(int windowId) { this.windowId = windowId; }
}
