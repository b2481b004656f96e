package com.selrino.thunderword.events;

/**
 * An internal configuration change: type 1 value 1 is "storage write permission granted".
 * InterpreterEngineService hands it to ConfigChangeHelper.handleConfigChange(type, value).
 */
public class InternalConfigChangeEvent {

    public final int type;
    public final int value;

    public InternalConfigChangeEvent(int type, int value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return "type " + type + " value " + value;
    }
}
