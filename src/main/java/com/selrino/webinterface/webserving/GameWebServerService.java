/*
 * Plain-HTTP service with the same behaviour as the secure one.
 */
package com.selrino.webinterface.webserving;

public class GameWebServerService extends GameSecureWebServerService {
	
}
