package de.onyxbits.remotekeyboard;

import android.view.inputmethod.InputConnection;

/**
 * Stand-in (see RemoteKeyboardService): a text-input action that commits its text {@link #a} into
 * the input connection of the editor that has focus.
 */
public class k implements Runnable {

	public String a;

	private final RemoteKeyboardService service;

	public k(RemoteKeyboardService service) {
		this.service = service;
	}

	@Override
	public void run() {
		InputConnection con = service.getCurrentInputConnection();
		if (con != null && a != null) {
			con.commitText(a, 1);
		}
	}
}
