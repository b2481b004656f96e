/*
 * Wraps an array of WindowState objects; the constructor keeps the given array reference, not a
 * copy.
 */
package com.selrino.thunderword.windowstate;

import com.selrino.thunderword.window.WindowState;

public class WindowList
{
    public WindowState[] windows = null;

    public WindowList(WindowState[] windows)
    {
        this.windows = windows;
    }
}
