/*
 * Holds a fixed id and a mutable counter, delivered as an event object.
 */
package com.selrino.thunderecho.events;

public class CodeHolder {

	public final int id;

	public int counter;

	public CodeHolder(int id) {
		this.id = id;
	}

}
