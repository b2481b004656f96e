package de.onyxbits.remotekeyboard;

import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Remote Keyboard input method (outside code that no registry serves): only the
 * members this app reaches. While the IME runs, {@link #b} is the running instance and {@link #a_5}
 * its main-thread handler, on which text-input actions are posted.
 */
public class RemoteKeyboardService extends InputMethodService {

	public static RemoteKeyboardService b;

	public Handler a_5;

	@Override
	public void onCreate() {
		super.onCreate();
		a_5 = new Handler(Looper.getMainLooper());
		b = this;
	}

	@Override
	public void onDestroy() {
		if (b == this) {
			b = null;
		}
		super.onDestroy();
	}
}
