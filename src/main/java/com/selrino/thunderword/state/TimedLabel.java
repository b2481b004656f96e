/*
 * Pairs a text with a long timestamp; both fields stay publicly mutable.
 */
package com.selrino.thunderword.state;

public class TimedLabel {
    public String text = "";
    public long timestamp = -1;

    public TimedLabel(String text, long timestamp) {
        this.text = text;
        this.timestamp = timestamp;
    }
}
