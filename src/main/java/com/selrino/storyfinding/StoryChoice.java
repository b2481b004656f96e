package com.selrino.storyfinding;

public class StoryChoice
{
	public boolean flagged = false;
	public com.yrek.incant.b_2 engine;
	
	/**
	 * Stores the flag with its engine and checks neither value.
	 */
	public StoryChoice(boolean flagged, com.yrek.incant.b_2 engine)
	{
		this.flagged = flagged;
		this.engine = engine;
	}
}
