package de.onyxbits.remotekeyboard;

/**
 * Stand-in (see RemoteKeyboardService): runs the action handed to {@link #a(Runnable)} when it is
 * posted on the keyboard's handler.
 */
public class a_2 implements Runnable {

	private Runnable action;

	public void a(Runnable action) {
		this.action = action;
	}

	@Override
	public void run() {
		if (action != null) {
			action.run();
		}
	}
}
