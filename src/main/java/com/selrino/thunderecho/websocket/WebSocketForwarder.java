package com.selrino.thunderecho.websocket;

import android.content.Context;
import android.content.Intent;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.events.CodeHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebSocketForwarder {

	protected Context context = null;

	public WebSocketForwarder(Context context) {
		// The default bus holds a reference to this instance from here on, so it keeps getting
		// events until it is unregistered.
		EventBus.getDefault().register(this);
		this.context = context;
	}

	// Re-broadcasts key codes arriving over the web socket as a keyboard intent.
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventWebSocketIncoming(CodeHolder messageHolder) {
		// ASYNC mode runs this on a bus worker thread. "kc" carries the fixed id and "kcraw"
		// carries the mutable counter.
		Intent sendIntent = new Intent("input.keyboard.KEY_STUFF");
		sendIntent.putExtra("kc", messageHolder.id);
		sendIntent.putExtra("kcraw", messageHolder.counter);

		sendIntent.putExtra("sender", EchoState.label);
		// to this app's own key receiver: a manifest receiver gets no implicit broadcast
		sendIntent.setPackage(context.getPackageName());
		context.sendBroadcast(sendIntent);
	}

}
