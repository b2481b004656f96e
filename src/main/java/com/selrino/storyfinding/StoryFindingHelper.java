/*
 * Creates the shared story finder if absent, then loads it only on the first call in the process,
 * guarded by a static flag.
 */
package com.selrino.storyfinding;

import android.content.Context;

public class StoryFindingHelper
{
	public static boolean initialized = false;

	public static void initialize(Context context)
	{
		if (com.yrek.incant.StoryFinderHook.finder == null)
			com.yrek.incant.StoryFinderHook.finder = new StoryFinder();

		// Only load once per process
		if (!initialized)
		{
			// The flag is set before load, so a load that throws is never retried.
			initialized = true;

			com.yrek.incant.StoryFinderHook.finder.load(context);

			System.gc();
		}
	}
}
