package com.selrino.thunderword.enginestate;

/**
 * "EventInvokeInterpreterEngine": asks the engine service to launch the engine. technique 1 is the
 * configured launch, 2 the dynamic loader, 3 the integrated engine.
 */
public class InvokeEngineEvent {

    public final int technique;

    public InvokeEngineEvent(int technique) {
        this.technique = technique;
    }
}
