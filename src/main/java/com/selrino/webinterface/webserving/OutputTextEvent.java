/*
 * Event carrying game text that the owning service appends to OutputBuffer.
 */
package com.selrino.webinterface.webserving;

public class OutputTextEvent {
	public String text;
}
