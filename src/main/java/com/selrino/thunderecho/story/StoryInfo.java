package com.selrino.thunderecho.story;

import java.util.Arrays;

/**
 * version -1 and the empty arrays mean unset. toString prints only packageName, version and tags.
 */
public class StoryInfo {

	public String packageName = null;
	public int version = -1;
	
	public String tags[] = new String[]{ };
	public String categories[] = new String[]{ };
	
	public String summary = "";
	
	@Override
	public String toString() {
		return packageName + " " + version + " " + Arrays.toString(tags);
	}

}
