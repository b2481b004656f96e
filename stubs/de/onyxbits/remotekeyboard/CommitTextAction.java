package de.onyxbits.remotekeyboard;

import android.view.inputmethod.InputConnection;

/**
 * Stand-in (see RemoteKeyboardService): a text-input action that commits its text {@link #text} into
 * the input connection of the editor that has focus.
 */
public class CommitTextAction implements Runnable {

	public String text;

	private final RemoteKeyboardService service;

	public CommitTextAction(RemoteKeyboardService service) {
		this.service = service;
	}

	@Override
	public void run() {
		InputConnection con = service.getCurrentInputConnection();
		if (con != null && text != null) {
			con.commitText(text, 1);
		}
	}
}
