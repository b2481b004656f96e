package de.onyxbits.remotekeyboard;

/**
 * Stand-in (see RemoteKeyboardService): runs the action handed to {@link #setAction(Runnable)} when it is
 * posted on the keyboard's handler.
 */
public class ActionRunner implements Runnable {

	private Runnable action;

	public void setAction(Runnable action) {
		this.action = action;
	}

	@Override
	public void run() {
		if (action != null) {
			action.run();
		}
	}
}
