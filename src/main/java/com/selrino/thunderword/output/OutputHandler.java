package com.selrino.thunderword.output;

import org.json.JSONObject;

/**
 * No-op defaults.
 */
public class OutputHandler {

    public synchronized void handleJson(JSONObject json) { }

    public void onJsonUpdate(JSONObject json) {  }

    /**
     * Always returns false, whatever eventCode and data are.
     */
    public boolean handleEvent(int eventCode, String data) {
        return false;
    }

    /**
     * An engine report (JSON) handed in beside the engine's own output.
     */
    public void add(JSONObject report) { }

    /**
     * One piece of collected engine output, under its 1-based collection count.
     */
    public void store(int index, String text) { }
}
