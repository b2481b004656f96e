package com.selrino.thunderword.enginestate;

/**
 * "EventEngineUnloaded": the native engine returned normally (returnCode 0).
 */
public class EngineReturnEvent {

    public final int returnCode;

    public EngineReturnEvent(int returnCode) {
        this.returnCode = returnCode;
    }
}
