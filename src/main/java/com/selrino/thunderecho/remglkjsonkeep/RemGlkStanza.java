/*
 * Plain record for one stashed stanza; strings default to empty, numbers to zero.
 */
package com.selrino.thunderecho.remglkjsonkeep;

public class RemGlkStanza {

	public int index = 0;
	public long timestamp = 0l;
	public int type = 0;
	public String label = "";
	public String detail = "";
	public String text = "";

}
