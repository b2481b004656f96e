package com.selrino.thunderword;

import com.selrino.thunderword.enginestate.EngineRunState;

public class StateHolder {
    /**
     * Created eagerly, so runState is never null; settingsLoaded is tracked separately and starts
     * false.
     */
    public static EngineRunState runState = new EngineRunState();
    public static boolean settingsLoaded = false;
}
