/*
 * Static accumulated game output text, shared across services and pages.
 */
package com.selrino.webinterface.webserving;

public class OutputBuffer {

	public static String text = "";
}
