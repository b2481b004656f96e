/*
 * Pairs an Activity with a story engine so both travel as one value; both fields stay public and
 * mutable.
 */
package com.selrino.storyfinding;

import android.app.Activity;

public class ActivityStoryHolder
{
	public Activity activity = null;
	public com.yrek.incant.StoryEngine engine = null;
	
	public ActivityStoryHolder(Activity activity, com.yrek.incant.StoryEngine engine)
	{
		this.activity = activity;
		this.engine = engine;
	}
}
