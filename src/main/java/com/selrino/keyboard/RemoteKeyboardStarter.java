/*
 * Starts the remote keyboard's main activity from whatever context it is given, and logs any
 * exception instead of passing it to the caller.
 */
package com.selrino.keyboard;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.onyxbits.remotekeyboard.MainActivity;

public class RemoteKeyboardStarter
{
	public void startRemoteKeyboard(Context context)
	{
		try
		{
			Intent remoteKeyboard = new Intent(context, MainActivity.class);
			remoteKeyboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // started from the application context
			context.startActivity(remoteKeyboard);
		}
		catch(Exception e)
		{
			// The caller gets no signal that the activity failed to start.
			Log.e("RemoteKeyboard", "Exception startActivity remoteKeyboard", e);
		}
	}
}
