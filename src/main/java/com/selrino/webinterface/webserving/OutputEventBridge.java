package com.selrino.webinterface.webserving;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.helperlib.text.HexDumpUtil;
import com.selrino.apphelpersa.events.DebugOutputEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Turns debug and styled game output into marked-up messages for the web socket.
 */
public class OutputEventBridge {
	
	public OutputEventBridge() {
		EventBus.getDefault().register(this);
	}
	
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventDebugOut(DebugOutputEvent event) {
		
		String openMarker = "~{{3:}}";
		switch (event.code) {
			case 2:
				openMarker = "~{{4:}}";
				break;
			case 3:
				openMarker = "~{{5:}}";
				break;
		}
		
		Log.d("SpannableStringCleaner", "EventDebugOutput " + event.toString());
		
		OutgoingMessageEvent outMsgEvent = new OutgoingMessageEvent(openMarker + event.message);
        EventBus.getDefault().post(outMsgEvent);
	}
	
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventSpannableOutput(StyledOutputEvent styledEvent) {
		SpannableStringBuilder chunkSpann = styledEvent.styledText;		
		String styledStringA = Html.toHtml(chunkSpann);
		String simpleStringA = chunkSpann.toString();
		String highlightOpen = "~{{0:}}";
		
		String classSuffix = "";
		switch (styledEvent.style) {
			case 1:
				classSuffix = " gameStatus0";
				highlightOpen = "~{{2:}}";
				break;
			case 2:
				highlightOpen = "~{{1:}}";
				break;
		}
		
		String remoteShareA = styledStringA;
		
		remoteShareA = remoteShareA.replace("<p dir=\"ltr\"><br></p>",
				"<p class='outChunkLineBreakA" + classSuffix + "'></p>");
		
		remoteShareA = remoteShareA.replace("<p dir=\"ltr\"></p>",
				"<p class='outChunkLineBreakB" + classSuffix + "'></p>");

		if (remoteShareA.startsWith("<p dir=\"ltr\"><br>\n")) {
			AsyncFileLogger.info("found TARGETAAAA-A");
			remoteShareA = remoteShareA.replaceFirst("<p dir=\"ltr\"><br>\n",
					"<p dir=\"ltr\" class='outChunkA" + classSuffix + "'>");	
		} else if (remoteShareA.equals("<p dir=\"ltr\"></p>")) {
			AsyncFileLogger.info("found TARGETAAAA-B");
			remoteShareA = "<p dir=\"ltr\" class='outChunkB" + classSuffix + "' />";
		} else if (remoteShareA.startsWith("<p dir=\"ltr\">")){
			AsyncFileLogger.info("found TARGETAAAA-C");
			remoteShareA = remoteShareA.replaceFirst("<p dir=\"ltr\">",
					"<p dir=\"ltr\" class='outChunkC" + classSuffix + "'>");
		} else {
			AsyncFileLogger.info("found TARGETAAAA-D whatnot?");
		}
		
		remoteShareA = remoteShareA.replace("<p dir=\"ltr\">", 
				"<p dir=\"ltr\" class='outChunkD" + classSuffix + "'>");

		remoteShareA = remoteShareA.replace("<br>", "<br class='midLineBreak" + classSuffix + "' />");
		
		// a lone prompt is sent without the paragraph formatting
		if (simpleStringA.equals("\n>")) {
			remoteShareA = "<b class='promptA" + classSuffix + "'>&gt;</b>";
		}
		
		Log.d("SpannableStringCleaner", "remoteShareA: " + remoteShareA + " simple :::" + simpleStringA + ":::" + " " + Thread.currentThread());
		
		Log.d("SpannableStringCleaner", "remoteShareA HEX: " + HexDumpUtil.toHex(chunkSpann.toString(),
			64));
		
		OutgoingMessageEvent outMsgEvent = new OutgoingMessageEvent(highlightOpen + remoteShareA);
        EventBus.getDefault().post(outMsgEvent);
	}
	
}
