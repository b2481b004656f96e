/*
 * EventBus event carrying one text message received over the web socket.
 */
package com.selrino.webinterface.webserving;

public class IncomingMessageEvent {
	public String message = "";
	
	public IncomingMessageEvent(String message) {
		this.message = message;
	}
}
