/*
 * Couples a story engine with a boolean flag; both are set through the constructor.
 */
package com.selrino.storyfinding;

public class StoryChoice
{
	public boolean flagged = false;
	public com.yrek.incant.StoryEngine engine;
	
	public StoryChoice(boolean flagged, com.yrek.incant.StoryEngine engine)
	{
		this.flagged = flagged;
		this.engine = engine;
	}
}
