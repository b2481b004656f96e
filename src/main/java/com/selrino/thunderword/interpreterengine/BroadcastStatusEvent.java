package com.selrino.thunderword.interpreterengine;

/**
 * Posted once the outside-app broadcasters of the engine service are set up.
 */
public class BroadcastStatusEvent {

    public final int status;

    public BroadcastStatusEvent(int status) {
        this.status = status;
    }
}
