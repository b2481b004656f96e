package com.selrino.remotekeyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.onyxbits.remotekeyboard.RemoteKeyboardService;
import de.onyxbits.remotekeyboard.k;

public class SharedAppKeyReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing extra gives -1, and the char cast turns that into U+FFFF rather than failing.
		int kc = intent.getIntExtra("kc", -1);
		// kcraw is read only for the log line below.
		int raw = intent.getIntExtra("kcraw", -1);
		Log.v("SharedAppKey", "intent " + intent.getAction() + " kc " + kc + " raw " + raw);

		k keyEvent = new k(RemoteKeyboardService.b);
		keyEvent.a = String.valueOf((char)kc);

		de.onyxbits.remotekeyboard.a_2 keyRunnable = new de.onyxbits.remotekeyboard.a_2();
		keyRunnable.a(keyEvent);
		RemoteKeyboardService.b.a_5.post(keyRunnable);
	}
}
