/*
 * Bundles the inputs for one story load: a context, a story engine, a sequence number that
 * defaults to 0 and a force flag that defaults to false.
 */
package com.selrino.storyfinding;

import android.content.Context;

public class StoryLoadRequest
{
	public Context context;
	public com.yrek.incant.StoryEngine engine;
	public int sequence = 0;
	public boolean force = false;
	
	public StoryLoadRequest(Context context, com.yrek.incant.StoryEngine engine, int sequence, boolean force)
	{
		this.context = context;
		this.engine = engine;
		this.sequence = sequence;
		this.force = force;
	}
}
