/*
 * Broadcast receiver that only logs, at warning level, the action of each intent it gets; it
 * changes no state.
 */
package com.selrino.thunderword;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrino.apphelpersa.logging.AsyncFileLogger;

public class MediaChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AsyncFileLogger.warn( "Notofied of media change, " + intent.getAction() );
	}
}
