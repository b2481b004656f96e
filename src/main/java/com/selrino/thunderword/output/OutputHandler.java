package com.selrino.thunderword.output;

import org.json.JSONObject;

/**
 * No-op defaults.
 */
public class OutputHandler {

    public synchronized void handleJson(JSONObject json) { }

    public void onJsonUpdate(JSONObject json) {  }

    /**
     * Always returns false, whatever eventName and data are.
     */
    public boolean handleEvent(int eventName, String data) {
        return false;
    }
}
