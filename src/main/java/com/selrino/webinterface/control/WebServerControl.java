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

	public static boolean startServers(Context context, int listenPort) {
    	boolean status = false;
		if (context == null) {
			AsyncFileLogger.logError("context is null");
		} else {
			try {
				// web server
	    		Intent serviceIntent = new Intent(context, GameSecureWebServerService.class);
	    		serviceIntent.putExtra("listenPort", listenPort);
	    		serviceIntent.putExtra("notificationId", 1250); // notification ID that the service should use
	    		serviceIntent.putExtra("secureServer", true);
				context.startService(serviceIntent);
				
	    		Intent serviceIntentA = new Intent(context, GameWebServerService.class);
	    		serviceIntentA.putExtra("listenPort", 8091);
	    		serviceIntentA.putExtra("notificationId", 1251); // notification ID that the service should use
	    		serviceIntentA.putExtra("secureServer", false);
				context.startService(serviceIntentA);
				
				// web socket server
				server = new DefaultWebSocketServer(8852, true);
				server.start(0);
				
				status = true;
			} catch (Exception e) {
				AsyncFileLogger.logException("Exception starting ", e, new Object[0]);
			}
			
		}
		
		return status;
	}
	
	static DefaultWebSocketServer server = null;
	
	public static boolean stopServers(Context context) {
		boolean status = false;
		try {
			// web server
			Intent serviceIntent = new Intent(context, GameSecureWebServerService.class);
			context.stopService(serviceIntent);

			Intent serviceIntentA = new Intent(context, GameWebServerService.class);
			context.stopService(serviceIntentA);
			
			// web socket server
			if (server != null) {
				server.stop();
			}
			
			status = true;
		} catch (Exception e) {
			AsyncFileLogger.logException("Exception stopping ", e, new Object[0]);
		}
		
		return status;
	}
	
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
