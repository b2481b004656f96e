package com.selrino.thunderword.enginestate;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The engine run state, one instance in StateHolder.runState. state holds the run code that every
 * screen and gate reads: 0 not started, 1 start issued, 2 running, 3 exited, 10 error or stopped.
 */
public class EngineRunState {

    public int state = 0;

    // when state last changed to an error or stop
    public long changedAt = 0;

    public long startTime = 0;
    public long returnTime = 0;

    public AtomicInteger runIndex = new AtomicInteger(0);

    // SHA-256 of the running story file
    public String storyHash = null;
    public String storyFilePath = null;

    public boolean autoStartConfirmed = false;

    public String message = "";
}
