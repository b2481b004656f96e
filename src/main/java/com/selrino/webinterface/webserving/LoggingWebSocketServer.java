/*
 * Web socket server that bridges connected clients and the EventBus in both directions. Each
 * accepted connection gets a SocketClientHandler, which registers on the EventBus. The handler
 * sends the text of every OutgoingMessageEvent to its client and posts each received frame as an
 * IncomingMessageEvent. Open, close, pong and frame traffic are logged, and the console output is
 * printed only when the server was built with verbose set.
 */
package com.selrino.webinterface.webserving;

import android.util.Log;

import com.selrino.apphelpersa.logging.AsyncFileLogger;

import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocket;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoggingWebSocketServer extends NanoWSD {

    private static final Logger logger = Logger.getLogger(LoggingWebSocketServer.class.getName());
    private final boolean verbose;

    public LoggingWebSocketServer(int port, boolean verbose) {
    	super(port);
        this.verbose = verbose;
    }

	@Override
	protected WebSocket openWebSocket(IHTTPSession handshake) {
		// Called by NanoWSD for each handshake, so every client gets its own handler.
		return new SocketClientHandler(this, handshake);
	}

    public static class SocketClientHandler extends WebSocket {
        private final LoggingWebSocketServer server;

        /**
         * Registering here means every open client receives every OutgoingMessageEvent. Each
         * message is broadcast to all clients rather than sent to one.
         */
        public SocketClientHandler(LoggingWebSocketServer server, IHTTPSession handshake) {
        	super(handshake);
            this.server = server;

            //Register with the EventBus.
        	EventBus.getDefault().register(this);
        }

		/**
		 * With BACKGROUND mode, a post from the main thread is delivered on a background thread,
		 * so the socket write never runs on the UI thread.
		 */
		@Subscribe(threadMode = ThreadMode.BACKGROUND)
	    public void onEvent(OutgoingMessageEvent event) {

		  try {
			  send(event.message);
			  Log.d("WebSocketServer", "send " + event.message);
		  } catch (SocketException e) {
			  // connection closed, stop receiving outgoing messages
			  AsyncFileLogger.info("EventBus EventWebSocketSend found socket closed, unsubscribing from Event");
			  // Unregistering stops later broadcasts from trying this closed socket again.
			  EventBus.getDefault().unregister(this);
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
	  }

        @Override
        protected void onOpen() {
			 Log.w("WebSocketServer", "onOpen");
		}
        
        @Override
        protected void onClose(CloseCode code, String reason, boolean remote) {
			 Log.w("WebSocketServer", "onClose");
			 
            if (server.verbose) {
                // Prints one line per close, for example "C [Remote] NORMAL: bye". A null code
                // prints "UnknownCloseCode[null]", and an empty or null reason adds nothing.
                System.out.println("C [" + (remote ? "Remote" : "Self") + "] " + (code == null ? "UnknownCloseCode[" + code + "]" : code) + (reason != null && !reason.isEmpty() ? ": " + reason : ""));
            }
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
			try {
				// Client frames arrive masked, so the frame is unmasked before its text payload is
				// read.
				frame.setUnmasked();
				
				IncomingMessageEvent event = new IncomingMessageEvent(frame.getTextPayload());
                EventBus.getDefault().post(event);
			} catch (Exception e) {
				// Any failure while reading or posting is rethrown unchecked to NanoWSD.
				throw new RuntimeException(e);
			}
        }

        @Override
        protected void onPong(WebSocketFrame pongFrame) {
            if(server.verbose){
                System.out.println("P " + pongFrame);
            }
        }

        @Override
        protected void onException(IOException ex) {
            logger.log(Level.SEVERE, "exception occured", ex);
        }

        @Override
        protected void debugFrameReceived(WebSocketFrame frame) {
            if(server.verbose){
                System.out.println("R " + frame);
            }
        }

        @Override
        protected void debugFrameSent(WebSocketFrame frame) {
            if(server.verbose){
                System.out.println("S " + frame);
            }
        }
    }
}
