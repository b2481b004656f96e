package com.selrino.thunderword.enginestate;

/**
 * "EventEngineDataStatus": the stdin writer thread of the engine bridge started (status 1).
 */
public class EngineStatusEvent {

    public final int status;

    public EngineStatusEvent(int status) {
        this.status = status;
    }
}
