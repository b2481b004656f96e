package com.selrino.thunderword.userinterface;

import android.content.Context;
import android.widget.TextView;

/**
 * The TextView that GlkWindowArranger creates for a text buffer window in display modes 3 and 103.
 */
public class WindowTextView extends TextView {

    public WindowTextView(Context context) {
        super(context);
    }
}
