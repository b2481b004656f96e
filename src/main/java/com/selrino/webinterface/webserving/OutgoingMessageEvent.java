/*
 * EventBus event carrying text to broadcast to web socket clients.
 */
package com.selrino.webinterface.webserving;

public class OutgoingMessageEvent {
	public String message = "";
	
	public OutgoingMessageEvent(String message) {
		this.message = message;
	}
}
