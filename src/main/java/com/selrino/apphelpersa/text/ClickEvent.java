package com.selrino.apphelpersa.text;

import android.view.View;

/**
 * Event posted on the EventBus when a clickable span is clicked.
 */
public class ClickEvent {
    /**
     * The constructor always overwrites this empty default, even with null.
     */
    public String label = "";
    public View view;

    public ClickEvent(View view, String label) {
        this.view = view;
        this.label = label;
    }
}
