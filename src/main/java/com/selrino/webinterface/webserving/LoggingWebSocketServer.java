package com.selrino.webinterface.webserving;

import android.util.Log;

import com.selrino.apphelpersa.logging.AsyncFileLogger;

import java.io.IOException;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.a.a.a.c_2;
import org.a.a.b.a_2;
import org.a.a.b.c;
import org.a.a.b.f;
import org.a.a.b.h;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoggingWebSocketServer extends c {

    private static final Logger logger = Logger.getLogger(LoggingWebSocketServer.class.getName());
    private final boolean verbose;

    public LoggingWebSocketServer(int port, boolean verbose) {
    	super(port);
        this.verbose = verbose;
    }

	@Override
	protected f a(c_2 socket) {
		return new SocketClientHandler(this, socket);
	}

    private static class SocketClientHandler extends f {
        private final LoggingWebSocketServer server;

        public SocketClientHandler(LoggingWebSocketServer server, c_2 socket) {
        	super(socket);
            this.server = server;

            //Register with the EventBus.
        	EventBus.getDefault().register(this);
        }

		@Subscribe(threadMode = ThreadMode.BACKGROUND)
	    public void onEvent(OutgoingMessageEvent event) {

		  try {
			  a(event.message);
			  Log.d("WebSocketServer", "send " + event.message);
		  } catch (SocketException e) {
			  // connection closed, stop receiving outgoing messages
			  AsyncFileLogger.info("EventBus EventWebSocketSend found socket closed, unsubscribing from Event");
			  EventBus.getDefault().unregister(this);
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
	  }

        @Override
        protected void a() {
			 Log.w("WebSocketServer", "onOpen");
		}
        
        @Override
        protected void a(a_2 code, String reason, boolean remote) {
			 Log.w("WebSocketServer", "onClose");
			 
            if (server.verbose) {
                System.out.println("C [" + (remote ? "Remote" : "Self") + "] " + (code == null ? "UnknownCloseCode[" + code + "]" : code) + (reason != null && !reason.isEmpty() ? ": " + reason : ""));
            }
        }

        @Override
        protected void a(h frame) {
			try {
				frame.i();
				
				IncomingMessageEvent event = new IncomingMessageEvent(frame.f());
                EventBus.getDefault().post(event);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
        }

        @Override
        protected void b(h pingFrame) {
            if(server.verbose){
                System.out.println("P " + pingFrame);
            }
        }

        @Override
        protected void a(IOException ex) {
            logger.log(Level.SEVERE, "exception occured", ex);
        }

        @Override
        protected void c(h pongFrame) {
            if(server.verbose){
                System.out.println("R " + pongFrame);
            }
        }

        @Override
        protected void d(h frame) {
            if(server.verbose){
                System.out.println("S " + frame);
            }
        }
    }
}
