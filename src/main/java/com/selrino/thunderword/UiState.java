/*
 * Static UI values shared across classes: the last message text, a status TextView and an action
 * bar.
 */
package com.selrino.thunderword;

import android.widget.TextView;

public class UiState {
    public static String lastMessage = "";
    public static TextView statusView;
    public static android.support.v7.app.ActionBar actionBar = null;
}
