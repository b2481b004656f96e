package com.selrino.thunderword.windowstate;

import com.selrino.thunderword.window.GlkWindow;

public class WindowList
{
    /**
     * Null until assigned, so check it before indexing.
     */
    public GlkWindow[] windows = null;
}
