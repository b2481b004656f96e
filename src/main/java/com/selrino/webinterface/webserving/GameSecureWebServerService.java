/*
 * Android web server service that serves the game pages through WebRequestHandler and collects
 * game output. Its secure and plain instances share one static OutputEventBridge. Only the
 * instance that started first while no owner was set appends OutputTextEvent text to OutputBuffer.
 */
package com.selrino.webinterface.webserving;

import android.util.Log;

import com.example.android.webserver.WebServerService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GameSecureWebServerService extends WebServerService {

	public static OutputEventBridge outputBridge = null;
	/** the one running service that stores the output, so both services don't store it twice */
	static GameSecureWebServerService bufferOwner = null;
	
	@Override
	protected void createServer() {
		
		Log.i(logTag, "WebServer GameServer Content being used");
		server = new WebRequestHandler(this);
		
	}
	
	/**
	 * The first start creates the shared bridge and claims buffer ownership. Later starts only
	 * register on the EventBus.
	 */
	@Override
	public void onServerStarted() {
		if (outputBridge == null) {
			outputBridge = new OutputEventBridge();
		}
		if (bufferOwner == null) {
			bufferOwner = this;
		}
		
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onServerStopped() {
		Log.i(logTag, "EventBus unregister");
		EventBus.getDefault().unregister(this);
		// Ownership is taken only in onServerStarted, so another service that is already running
		// does not take over until it starts again.
		if (bufferOwner == this) {
			bufferOwner = null;
		}
	}
	
	@Subscribe
    public void onEvent(OutputTextEvent event) {
		
		if (bufferOwner == this) {
			OutputBuffer.text = OutputBuffer.text + event.text;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	
}
