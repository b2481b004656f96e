/*
 * Sends a bare implicit runstory broadcast, with no extras and no package, reaching stopped apps
 * as well.
 */
package com.selrino.thunderecho.story;

import android.content.Context;
import android.content.Intent;

public class RunStoryBroadcaster {
	
	public static void sendRunStoryBroadcast(Context context) {
		Intent broadcast = new Intent();
		broadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		broadcast.setAction("interactivefiction.enginemeta.runstory");
		context.sendBroadcast(broadcast);
	}
}
