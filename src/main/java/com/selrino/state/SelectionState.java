package com.selrino.state;

/**
 * Selection state for an item at a fixed position.
 */
public class SelectionState {

    /**
     * Fixed at construction, while count and selected start at 0 and false.
     */
    public final int position;
    public int count = 0;
    public boolean selected = false;

    public SelectionState(int position) {
        this.position = position;
    }
}
