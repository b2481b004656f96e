/*
 * Serializable bundle of launch settings read by launchStory; the -1, 0, null and empty defaults
 * stand for unset.
 */
package com.selrino.thunderecho.launch;

import java.io.File;
import java.io.Serializable;

public class LaunchRequest implements Serializable {

	public long sentWhen = 0l;
	public int storyCode = -1;
	public File storyFile = null;
	public String dataPick = null;
	public int engineCode = 0;
	public String actionSuffix = "";
	public int activityCode = -1;
	public int resultCode = -1;

	public boolean silent = false;

}
