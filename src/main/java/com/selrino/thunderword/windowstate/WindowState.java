/*
 * Plain record of one window's id, caller, generation and changed value, with a readable toString.
 */
package com.selrino.thunderword.windowstate;

public class WindowState
{
    public int window = -1;
    public int caller = 0;
    public long generation = 0;
    public int changed = 0;

    public WindowState(int window, int caller, long generation, int changed)
    {
        this.window = window;
        this.caller = caller;
        this.generation = generation;
        this.changed = changed;
    }

    @Override
    public String toString()
    {
        // For example, new WindowState(2, 0, 5, 1) gives "window 2 caller 0 gen 5 changed 1".
        return "window " + window + " caller " + caller + " gen " + generation
                    + " changed " + changed;
    }

}
