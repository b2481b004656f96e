/*
 * Converts debug output and styled game output into strings for the web socket. Each string starts
 * with a marker of the form ~{{n:}}. Debug text is sent as is, after its marker. Styled text is
 * turned into HTML, its paragraphs and breaks are tagged with CSS classes, and the result is
 * posted as an OutgoingMessageEvent that every socket client handler receives. One instance is
 * created by the web server service.
 */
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
	
	/**
	 * Registers at construction time, so events are handled as soon as the object exists.
	 */
	public OutputEventBridge() {
		EventBus.getDefault().register(this);
	}
	
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventDebugOut(DebugOutputEvent event) {
		
		// Debug code 2 uses marker 4, code 3 uses marker 5, and any other code uses marker 3.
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
		SpannableStringBuilder styledText = styledEvent.styledText;		
		String html = Html.toHtml(styledText);
		String plainText = styledText.toString();
		// Style 1 gives marker 2 and adds the class " gameStatus0" to every generated class name.
		// Style 2 gives marker 1. Any other style gives marker 0 and no extra class.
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
		
		// Empty paragraphs are replaced first, so the general paragraph replacement at the end
		// does not tag them as outChunkD.
		html = html.replace("<p dir=\"ltr\"><br></p>",
				"<p class='outChunkLineBreakA" + classSuffix + "'></p>");
		
		html = html.replace("<p dir=\"ltr\"></p>",
				"<p class='outChunkLineBreakB" + classSuffix + "'></p>");

		// Only the leading paragraph gets an A, B or C class, through replaceFirst, before the
		// global replacement tags the rest as D. For example, with style 0, "<p dir="ltr">Hi</p>"
		// becomes "<p dir="ltr" class='outChunkC'>Hi</p>".
		if (html.startsWith("<p dir=\"ltr\"><br>\n")) {
			AsyncFileLogger.info("found TARGETAAAA-A");
			html = html.replaceFirst("<p dir=\"ltr\"><br>\n",
					"<p dir=\"ltr\" class='outChunkA" + classSuffix + "'>");	
		} else if (html.equals("<p dir=\"ltr\"></p>")) {
			AsyncFileLogger.info("found TARGETAAAA-B");
			html = "<p dir=\"ltr\" class='outChunkB" + classSuffix + "' />";
		} else if (html.startsWith("<p dir=\"ltr\">")){
			AsyncFileLogger.info("found TARGETAAAA-C");
			html = html.replaceFirst("<p dir=\"ltr\">",
					"<p dir=\"ltr\" class='outChunkC" + classSuffix + "'>");
		} else {
			AsyncFileLogger.info("found TARGETAAAA-D whatnot?");
		}
		
		html = html.replace("<p dir=\"ltr\">", 
				"<p dir=\"ltr\" class='outChunkD" + classSuffix + "'>");

		// Any line break left inside a paragraph becomes a self-closed br with the class
		// midLineBreak plus the suffix.
		html = html.replace("<br>", "<br class='midLineBreak" + classSuffix + "' />");
		
		// a lone prompt is sent without the paragraph formatting
		if (plainText.equals("\n>")) {
			// This replaces all the HTML built above, so the prompt goes out as a single bold ">"
			// after its marker.
			html = "<b class='promptA" + classSuffix + "'>&gt;</b>";
		}
		
		Log.d("SpannableStringCleaner", "remoteShareA: " + html + " simple :::" + plainText + ":::" + " " + Thread.currentThread());
		
		Log.d("SpannableStringCleaner", "remoteShareA HEX: " + HexDumpUtil.toHex(styledText.toString(),
			64));
		
		// The marker comes first, then the HTML, for example "~{{0:}}<p dir="ltr"
		// class='outChunkC'>Hi</p>".
		OutgoingMessageEvent outMsgEvent = new OutgoingMessageEvent(highlightOpen + html);
        EventBus.getDefault().post(outMsgEvent);
	}
	
}
