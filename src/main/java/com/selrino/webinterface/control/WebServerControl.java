/*
 * Starts and stops the app's web front end: a secure HTTP service, a plain HTTP service and a web
 * socket server. The two HTTP servers are Android services started and stopped by Intent, and the
 * socket server is an object held in a static field. That field is set by startServers and read by
 * stopServers, so a stop only reaches a socket server created by an earlier start. Every method
 * reports a boolean instead of throwing.
 */
package com.selrino.webinterface.control;

import android.content.Context;
import android.content.Intent;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.apphelpersa.util.ServiceChecker;
import com.selrino.webinterface.webserving.DefaultWebSocketServer;
import com.selrino.webinterface.webserving.GameSecureWebServerService;
import com.selrino.webinterface.webserving.GameWebServerService;

/**
 * Handles basic start/stop and status
 */
public class WebServerControl {

	/**
	 * Returns true only when both service Intents were sent and the socket server started without
	 * an exception. A null context is logged and returns false. The listenPort argument goes only
	 * to the secure service; the plain service always gets 8091.
	 */
	public static boolean startServers(Context context, int listenPort) {
    	boolean status = false;
		if (context == null) {
			AsyncFileLogger.logError("context is null");
		} else {
			try {
				// web server
	    		Intent secureServiceIntent = new Intent(context, GameSecureWebServerService.class);
	    		secureServiceIntent.putExtra("listenPort", listenPort);
	    		secureServiceIntent.putExtra("notificationId", 1250); // notification ID that the service should use
	    		secureServiceIntent.putExtra("secureServer", true);
				context.startService(secureServiceIntent);
				
	    		Intent plainServiceIntent = new Intent(context, GameWebServerService.class);
	    		plainServiceIntent.putExtra("listenPort", 8091);
	    		plainServiceIntent.putExtra("notificationId", 1251); // notification ID that the service should use
	    		plainServiceIntent.putExtra("secureServer", false);
				context.startService(plainServiceIntent);
				
				// web socket server
				webSocketServer = new DefaultWebSocketServer(8852, true);
				// NanoHTTPD treats a timeout of 0 as no socket read timeout.
				webSocketServer.start(0);
				
				status = true;
			} catch (Exception e) {
				AsyncFileLogger.logException("Exception starting ", e);
			}
			
		}
		
		return status;
	}
	
	static DefaultWebSocketServer webSocketServer = null;
	
	/**
	 * A null context throws inside the try block, is logged, and makes the method return false.
	 */
	public static boolean stopServers(Context context) {
		boolean status = false;
		try {
			// web server
			Intent secureServiceIntent = new Intent(context, GameSecureWebServerService.class);
			context.stopService(secureServiceIntent);

			Intent plainServiceIntent = new Intent(context, GameWebServerService.class);
			context.stopService(plainServiceIntent);
			
			// web socket server
			if (webSocketServer != null) {
				webSocketServer.stop();
			}
			
			status = true;
		} catch (Exception e) {
			AsyncFileLogger.logException("Exception stopping ", e);
		}
		
		return status;
	}
	
	/**
	 * Only the secure service class is checked, so a running plain service alone still gives
	 * false.
	 */
	public static boolean isServiceRunning(Context context) {
		boolean status = false;
		if (context == null) {
			AsyncFileLogger.logError("context is null");
		} else {
			status = ServiceChecker.isServiceRunning(GameSecureWebServerService.class, context);
		}
		return status;
	}
}
