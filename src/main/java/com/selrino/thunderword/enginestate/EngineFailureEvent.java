package com.selrino.thunderword.enginestate;

/**
 * Posted when the native engine returns a code other than 0; the service shows it as a toast.
 */
public class EngineFailureEvent {

    public final int errorCode;

    public EngineFailureEvent(int errorCode) {
        this.errorCode = errorCode;
    }
}
