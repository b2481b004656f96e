/*
 * Writes the body of the main control page into the response writer. The page has two output
 * areas, input fields and buttons, and socket controls. The buttons panel and the script blocks
 * are read from app assets, and the game text gathered so far is appended at the end. The choice
 * between the inline buttons panel and the asset panel depends on WebServerConfig.pageStyle.
 */
package com.selrino.webinterface.webserving;

import android.content.Context;

import com.selrino.apphelpersa.assets.AssetUtils;
import com.selrino.webserver.WebServerConfig;

import java.io.PrintWriter;

public class GamePageWriter {

	/**
	 * Each println already ends the line, so the "\n" inside the literals leaves an extra blank
	 * line in the HTML.
	 */
	public static void writeMainPage(PrintWriter out, Context context) {

		/* main output0, io */
		out.println("<div id=\"outputStatus0\">outputStatus0</div>\n");
		out.println("<br />\n");
		out.println("\n");

		// output0 is the main output area and output1 the auxiliary one; both start with
		// placeholder text.
		out.println("<div id=\"output0\" class=\"mainOutput\">Output0 (main output)" + "<br />" + "</div>\n");
		out.println("<br />\n");
		out.println("\n");
		
		// There are three inputs, each paired with a send button: a full line, a live key of up to
		// 3 characters, and a command code of up to 6 characters.
		out.println("  <input id=\"sendWebSocket\" type=\"button\" value=\"Send Line\" />&nbsp;\n"
				+ "  <input id=\"inputText\" />\n");
		out.println(", live keystroke: "
				+ " <input id=\"sendLiveKeyWebSocket\" type=\"button\" value=\"Key\" />&nbsp;\n"
				+ "  <input id=\"inputLiveKey\" maxlength=\"3\" size=\"2\" />\n");
		out.println(", command code: "
				+ " <input id=\"sendCommandCodeWebSocket\" type=\"button\" value=\"Code\" />&nbsp;\n"
				+ "  <input id=\"inputCommandCode\" maxlength=\"6\" size=\"7\" pattern=\"[0-9]\" title=\"Numbers only\" />\n");
		out.println("NOTE: command codes entered here do not currently export directly to outside apps like <i>Text Fiction for Thunderword</i>. "
				+ "Similarly, player input from this web server may not function the same in outside apps like "
				+ "<i>Text Fiction for Thunderword</i> (this is an alternate path to the engine).");

		out.println("<hr color='red' />\n");
		
		/* buttons and socket control */
		switch (WebServerConfig.pageStyle) {
			// Page style 1 uses a single inline "Clear Output0" button. Any other value uses the
			// asset panel.
			case 1:
				out.println("<span id='buttonsPanel0' class='buttonsPanels'>\n" 
						+ "    <button onclick=\"clearAccumulatedOutput0()\">Clear Output0</button>\n"
						+ "</span>\n");
				break;
			default:
				String buttonsPanel = AssetUtils.readAsset(context, "webserver/web_html_buttons_panel0.html");
				out.println(buttonsPanel);
		}
			
		out.println("\n");
		// The "Open WebSocket" button calls WebSocketTest(). The page itself does not define that
		// function; it must come from a script written into the page further down.
		out.println("\n" + "<span id=\"socketControls\">\n"
				+ "    <button id=\"openwebsocket\" onclick=\"WebSocketTest()\">Open WebSocket</button>\n"
				+ "    <span id=\"websocketStatus\"></span>\n"
				+ "</span>\n");
		out.println("\n");
			
		/* aux output */
		out.println("<br />\n");
		out.println("\n");
		out.println("<div id=\"output1\" class=\"auxOutput\">Output1 (auxiliary output)" + "<br />" + "</div>\n");
		out.println("\n");
		
		out.println("<hr color='red' />\n");

		/* js functions */
		String socketScript = AssetUtils.readAsset(context, "webserver/web_javascript_websocket0.html");
		// The scripts are written after all the elements, so those elements exist in the document
		// before the scripts run.
		out.println(socketScript);
		String commandsScript = AssetUtils.readAsset(context, "webserver/web_javascript_commands0.html");
		out.println(commandsScript);

		/* state output storage */
		out.println("\n");
		out.println("<br />\n");
		out.println("<div id='output3'>\n");
		// OutputBuffer.text is written as-is into output3, so a fresh page load shows all output
		// stored so far.
		out.println(OutputBuffer.text);
		out.println("\n");
		out.println("</div>\n");
		out.println("<br />\n");
	}
}
