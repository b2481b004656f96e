package de.onyxbits.remotekeyboard;

import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Remote Keyboard input method (outside code that no registry serves): only the
 * members this app reaches. While the IME runs, {@link #instance} is the running instance and {@link #handler}
 * its main-thread handler, on which text-input actions are posted.
 */
public class RemoteKeyboardService extends InputMethodService {

	public static RemoteKeyboardService instance;

	public Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		instance = this;
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
