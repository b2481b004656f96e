package com.selrino.thunderword.windowstate;

/**
 * "EventOutputTickle": engine output or status text changed, so the story screens redraw. window is
 * the Glk window id (-1 for none) and code tells what changed: 100 text, 110 buffer append,
 * 120 buffer clear, 300/310 title, 400/410 integrated engine, 420/430 RemGlk init, 440 missing
 * story, 500 native error, 900 stdout reader ended.
 */
public class EngineExitEvent
{
    public final int window;
    public final int code;

    public EngineExitEvent(int window, int code)
    {
        this.window = window;
        this.code = code;
    }

    @Override
    public String toString()
    {
        return "window " + window + " code " + code;
    }
}
