package com.selrino.apphelpersa.events;

/**
 * Debug text for the web page's auxiliary output. The code picks the message's marker there
 * (1, 2 or 3).
 */
public class DebugOutputEvent {
	public int code;
	public String message;

	public DebugOutputEvent(int code, String message) {
		this.code = code;
		this.message = message;
	}

	@Override
	public String toString() {
		return "DebugOutputEvent code " + code + " '" + message + "'";
	}
}
