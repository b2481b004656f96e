/*
 * Plain event object posted on the EventBus; the constructor sets only code, so message and tag
 * stay empty and priority stays 0.
 */
package com.selrino.thunderword.interpreterengine;

public class EngineEvent {

    public int code = 0;
    public boolean enabled = true;
    public String message = "";
    public String tag = "";
    public int priority = 0;

    public EngineEvent(int code) {
        this.code = code;

        this.message = "";
        this.tag = "";
    }
}
