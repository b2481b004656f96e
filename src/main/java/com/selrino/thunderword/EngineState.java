/*
 * Holds process-wide engine state in public static fields: a start time, a thread-safe running
 * flag, references to the native engine, runner, stdio bridge and story registry, and an
 * initialized flag. Any class can read or replace these fields.
 */
package com.selrino.thunderword;

import com.selrino.thunderword.interpreterengine.NativeEngineHolder;
import com.selrino.thunderword.interpreterengine.EngineRunner;
import com.selrino.thunderword.interpreterengine.StdioEngineBridge;

import java.util.concurrent.atomic.AtomicBoolean;

public class EngineState {


    /**
     * Taken once, when the class is first initialized, not at each engine start.
     */
    public static long startMillis = System.currentTimeMillis();
    public static AtomicBoolean running = new AtomicBoolean(false);

    public static NativeEngineHolder nativeEngine = null;
    public static EngineRunner engineRunner;
    public static StdioEngineBridge engineInterface = null;

    public static StoryRegistry engineHandle;
    public static boolean initialized = false;



}
