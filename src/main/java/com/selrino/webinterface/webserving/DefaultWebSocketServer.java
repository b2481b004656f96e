/*
 * Web socket server built on the logging base with no extra behaviour.
 */
package com.selrino.webinterface.webserving;

public class DefaultWebSocketServer extends LoggingWebSocketServer {

    public DefaultWebSocketServer(int port, boolean verbose) {
    	super(port, verbose);
    }
    
}
