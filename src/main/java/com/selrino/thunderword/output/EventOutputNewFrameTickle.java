package com.selrino.thunderword.output;

import com.selrino.thunderword.windowstate.WindowState;

/**
 * The new-frame event under the name the two-window screen imports. It is a windowstate.WindowState,
 * so subscribers of either class receive it.
 */
public class EventOutputNewFrameTickle extends WindowState
{
    public EventOutputNewFrameTickle(int window, int caller, long generation, int changed)
    {
        super(window, caller, generation, changed);
    }
}
