/*
 * Event carrying styled game text plus a style number for web output.
 */
package com.selrino.webinterface.webserving;

import android.text.SpannableStringBuilder;

public class StyledOutputEvent {
	public SpannableStringBuilder styledText;
	public int style;
}
