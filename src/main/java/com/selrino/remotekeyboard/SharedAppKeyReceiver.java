/*
 * Turns a received broadcast carrying a key code into a text commit on the running remote keyboard
 * service, posted to that service's handler.
 */
package com.selrino.remotekeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.onyxbits.remotekeyboard.RemoteKeyboardService;
import de.onyxbits.remotekeyboard.ActionRunner;
import de.onyxbits.remotekeyboard.CommitTextAction;

public class SharedAppKeyReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing extra reads as -1, and kcraw is only logged.
		int keyCode = intent.getIntExtra("kc", -1);
		int rawKeyCode = intent.getIntExtra("kcraw", -1);
		Log.v("SharedAppKey", "intent " + intent.getAction() + " kc " + keyCode + " raw " + rawKeyCode);

		CommitTextAction keyEvent = new CommitTextAction(RemoteKeyboardService.instance);
		// The code is cast straight to a char, so 65 commits "A".
		keyEvent.text = String.valueOf((char)keyCode);

		ActionRunner keyRunnable = new ActionRunner();
		keyRunnable.setAction(keyEvent);
		// Needs RemoteKeyboardService.instance to be set; the commit runs later, on the handler's
		// thread.
		RemoteKeyboardService.instance.handler.post(keyRunnable);
	}
}
