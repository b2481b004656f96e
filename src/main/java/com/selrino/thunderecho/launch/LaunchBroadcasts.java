/*
 * Builds and sends the broadcast intents that drive interpreter engines: launching a story,
 * closing an engine and asking for commands to run. Each method reads the static EchoState for the
 * sender label and, when it is set, the current entry's package, which aims the intent at one app.
 * launchStory also writes back into that state. After it sends the intent, it marks the state
 * paused and keeps the request as pendingFlags, and it stamps the request's sentWhen.
 */
package com.selrino.thunderecho.launch;

import android.content.Context;
import android.content.Intent;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.story.StoryInfo;

public class LaunchBroadcasts {

	/**
	 * Broadcasts a "launch this story" request to the interpreter engine receivers.
	 *
	 * @return the same launch request, with its send time set
	 */
	public static LaunchRequest launchStory(android.content.Context context, LaunchRequest launchRequest) {

		final Intent intent = new Intent();
		// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps that are
		// stopped, which the platform otherwise skips.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setAction("interactivefiction.engine.automatch");

		if (launchRequest.dataPick != null)
			intent.putExtra("datapick", launchRequest.dataPick);

		if (launchRequest.storyFile != null)
			intent.putExtra("path", launchRequest.storyFile.getPath());

		// A non-empty suffix replaces the default automatch action; for example, the suffix "x"
		// gives the action interactivefiction.engine.x.
		if (launchRequest.actionSuffix.length() > 0)
			intent.setAction("interactivefiction.engine." + launchRequest.actionSuffix);

		if (launchRequest.engineCode != 0)
			intent.putExtra("enginecode", launchRequest.engineCode);

		if (EchoState.label != null)
			intent.putExtra("sender", EchoState.label);

		intent.putExtra("silent", launchRequest.silent);

		// The same millisecond value is stored on the request and sent as the sentwhen extra, so
		// both hold the same time.
		launchRequest.sentWhen = System.currentTimeMillis();
		intent.putExtra("sentwhen", launchRequest.sentWhen);

		if (EchoState.currentEntry != null) {
			intent.setPackage(EchoState.currentEntry.packageName);
			AsyncFileLogger.stripPackage("[launchStory] sending to engine provider: " + EchoState.currentEntry.packageName);
		}

		// A negative activityCode, including the default -1, adds nothing here.
		if (launchRequest.activityCode >= 0) {

			// activity code 5 goes to the remote data user interface instead of a single engine package
			if (launchRequest.activityCode == 5) {
				intent.setAction("interactivefiction.userinterface.textfictionremotedata");
				// Clearing the package undoes the targeting set above, so this variant goes out as
				// an implicit broadcast.
				intent.setPackage(null);
			} else {

				intent.putExtra("activitycode", launchRequest.activityCode);
			}
		}
		// paused is set before sending and pendingFlags after; the request object itself is stored
		// and returned, not a new one.
		EchoState.paused = true;
		context.sendBroadcast(intent);

		EchoState.pendingFlags = launchRequest;

		return launchRequest;
	}

	public static void sendCloseEngine(android.content.Context context, boolean endSession) {

		final Intent intent = new Intent();

		if (EchoState.label != null)
			intent.putExtra("sender", EchoState.label);

		// endSession only adds an extra; the action and the target are the same either way.
		if (endSession)
			intent.putExtra("xyzzy", "Joyce");

		intent.setAction("interactivefiction.enginemeta.close");
		if (EchoState.currentEntry != null)
			intent.setPackage( EchoState.currentEntry.packageName );
		context.sendBroadcast(intent);
	}

	/**
	 * Asks an engine to execute the given command codes.
	 *
	 * @param info target package, or null for the current entry
	 */
	public static void sendCommandRequest(android.content.Context context, int[] commandCodes, StoryInfo info) {

		final Intent intent = new Intent();

		if (EchoState.label != null)
			intent.putExtra("sender", EchoState.label);

		intent.setAction("interactivefiction.enginemeta.commandexecuterequest");
		intent.putExtra("commandcodes", commandCodes);
		// An explicit info takes priority over the current entry; if both are null, no package is
		// set.
		if (info != null)
			intent.setPackage( info.packageName );
		else if (EchoState.currentEntry != null)
			intent.setPackage( EchoState.currentEntry.packageName );
		intent.putExtra("sentwhen", System.currentTimeMillis());
		context.sendBroadcast(intent);
	}

}
