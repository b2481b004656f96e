/*
 * Creates one shared text output, one output handler, typed as OutputHandler but built as a RemGlk
 * JSON parser, and one player input handler, all when the class is first initialized, plus one
 * shared lock.
 */
package com.selrino.thunderword;

import com.selrino.thunderword.input.PlayerInputHandler;
import com.selrino.thunderword.output.OutputHandler;
import com.selrino.thunderword.output.RemGlkJsonParser;
import com.selrino.thunderword.output.TextOutput;

/**
 * Shared app components and state objects.
 */
public class Registry {

    /**
     * Final, so every thread that synchronizes on it uses the same monitor.
     */
    public static final Object lock = new Object();

    public static TextOutput textOutput = new TextOutput();

    public static OutputHandler outputHandler = new RemGlkJsonParser();

    public static PlayerInputHandler playerInput = new PlayerInputHandler();
}
