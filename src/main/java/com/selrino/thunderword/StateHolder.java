package com.selrino.thunderword;

import com.selrino.thunderword.enginestate.EngineRunState;

public class StateHolder {
    /**
     * Created eagerly, so settings is never null; settingsLoaded is tracked separately and starts
     * false.
     */
    public static EngineRunState settings = new EngineRunState();
    public static boolean settingsLoaded = false;
}
