/*
 * HTTP request handler for the embedded web server. routeRequest matches the request line against
 * fixed paths. It serves bundled game pages, JavaScript, CSS and a web view wrapper from app
 * assets, each after the matching headers, and passes any other request to the default page. The
 * default page is built from this class's overrides. The logo, head and control page text come
 * from WebServerConfig, and the control page body comes from GamePageWriter.
 */
package com.selrino.webinterface.webserving;

import android.content.Context;

import com.example.android.webserver.WebServer;
import com.selrino.apphelpersa.assets.AssetUtils;
import com.selrino.webserver.WebServerConfig;

import java.io.PrintWriter;

/**
 * Processes HTTP requests.
 */
public class WebRequestHandler extends WebServer {

    public WebRequestHandler(Context context) {
    	super(context);
	}

	/**
	 * Puts the game control page where the base server writes its override notice. A missing
	 * context throws rather than producing a partial page.
	 */
	@Override
	public void writeOverrideNotice(PrintWriter out) {
		if (context == null) {
			throw new RuntimeException("Context Null");
		}
		GamePageWriter.writeMainPage(out, context);
	}

	/**
     * Serves some content.
     * 
     * @param out A PrintWriter for any text output
     * @param request First line of HTTP request
     * @param headersString The request's header lines
     */
	@Override
    public void routeRequest(PrintWriter out, String request, String headersString) {
    	
        //page router
        if (request.startsWith("GET /webview ")) {
            // Each prefix ends in a space, so only an exact path with no query string matches. For
            // example, "GET /runa HTTP/1.1" matches but "GET /runa?x=1 HTTP/1.1" falls through to
            // the default page. Branches are tested in order and the first match wins.
            handleWebView(out, request, headersString);
        
        // end page router, after this are resources
        } else if (request.startsWith("GET /prepackage0/parchment/parchment.min.css ")) {
        	writeCssResource(out, request, "gameweb/prepackage0/parchment/parchment.min.css");

        } else if (request.startsWith("GET /runa ")) {
        	// The /runa, /runb and /runc pages use the general HTTP headers, not a typed content
        	// header.
        	writeHttpHeaders(out, request);
        	String pageData = AssetUtils.readAsset(context, "gameweb/play-full_rework000.html");
            out.print(pageData);	
        	
        } else if (request.startsWith("GET /runb ")) {
        	writeHttpHeaders(out, request);
        	String pageData = AssetUtils.readAsset(context, "gameweb/play-full_rework002.html");
            out.print(pageData);	
        	
        } else if (request.startsWith("GET /runc ")) {
        	writeHttpHeaders(out, request);
        	String pageData = AssetUtils.readAsset(context, "gameweb/play-full_rework000_loadhttp0a.html");
            out.print(pageData);
            
        } else if (request.startsWith("GET /quixeall0/lib/jquery-1.11.2.min.js ")) {
        	// Each script route sends a text/javascript header, then the asset with the same
        	// relative path under gameweb/.
        	writeTypedHeaders(out, request, "text/javascript");
        	String pageData = AssetUtils.readAsset(context, "gameweb/quixeall0/lib/jquery-1.11.2.min.js");
            out.print(pageData);
        	
        } else if (request.startsWith("GET /quixeall0/src/glkote/glkote.js ")) {
        	writeTypedHeaders(out, request, "text/javascript");
        	String pageData = AssetUtils.readAsset(context, "gameweb/quixeall0/src/glkote/glkote.js");
            out.print(pageData);
            
        } else if (request.startsWith("GET /reworklibs0/glkote.js ")) {
        	writeTypedHeaders(out, request, "text/javascript");
        	String pageData = AssetUtils.readAsset(context, "gameweb/reworklibs0/glkote.js");
            out.print(pageData);
            
        } else if (request.startsWith("GET /quixeall0/src/glkote/glkapi.js ")) {
        	writeTypedHeaders(out, request, "text/javascript");
        	String pageData = AssetUtils.readAsset(context, "gameweb/quixeall0/src/glkote/glkapi.js");
            out.print(pageData);

        } else if (request.startsWith("GET /quixeall0/src/quixe/quixe.js ")) {
        	writeTypedHeaders(out, request, "text/javascript");
        	String pageData = AssetUtils.readAsset(context, "gameweb/quixeall0/src/quixe/quixe.js");
            out.print(pageData);
        } else if (request.startsWith("GET /quixeall0/src/quixe/gi_dispa.js ")) {
        	writeTypedHeaders(out, request, "text/javascript");
        	String pageData = AssetUtils.readAsset(context, "gameweb/quixeall0/src/quixe/gi_dispa.js");
            out.print(pageData);
        } else if (request.startsWith("GET /quixeall0/src/quixe/gi_load.js ")) {
        	writeTypedHeaders(out, request, "text/javascript");
        	String pageData = AssetUtils.readAsset(context, "gameweb/quixeall0/src/quixe/gi_load.js");
            out.print(pageData);
        	
        } else if (request.startsWith("GET /quixeall0/stories/Bronze_gblorb.js ")) {
        	writeTypedHeaders(out, request, "text/javascript");
        	String pageData = AssetUtils.readAsset(context, "gameweb/quixeall0/stories/Bronze_gblorb.js");
            out.print(pageData);
        } else if (request.startsWith("GET /quixeall0/src/glkote/dialog.js ")) {
        	writeTypedHeaders(out, request, "text/javascript");
        	String pageData = AssetUtils.readAsset(context, "gameweb/quixeall0/src/glkote/dialog.js");
            out.print(pageData);
        } else if (request.startsWith("GET /quixeall0/media/dialog.css ")) {
        	writeTypedHeaders(out, request, "text/css");
        	String pageData = AssetUtils.readAsset(context, "gameweb/quixeall0/media/dialog.css");
            out.print(pageData);

        } else if (request.startsWith("GET /gamedata0 ")) {
        	// Only headers are written for /gamedata0; no body follows.
        	writeTypedHeaders(out, request, "application/base64");
        	
        } else if (request.startsWith("GET /prepackage0/parchment/glkote.min.css ")) {
        	writeCssResource(out, request, "gameweb/prepackage0/parchment/glkote.min.css");

        } else if (request.startsWith("GET /quixeall0/media/glkote.css ")) {
            // This path is served with the glkote.min.css file from prepackage0/parchment, not
            // from quixeall0/media.
            writeCssResource(out, request, "gameweb/prepackage0/parchment/glkote.min.css");
            
        } else {
            // Anything unmatched, including other methods such as POST, gets the default page.
            writeDefaultPage(out, request, headersString);
        }
    }

    /**
     * Get app logo image.
     */
    @Override
    public void writeLogoImage(PrintWriter out, String request) {
        out.println("<div class=\"headerH1\">\n");

        // The logo is embedded in the page as a base64 data URI, built from WebServerConfig's logo
        // MIME type and data. It is left out when the data is null.
        if (WebServerConfig.logoBase64 != null) {
            out.println("<img id='applogo' src='data:" + WebServerConfig.logoMimeType + ";base64," + WebServerConfig.logoBase64 + "' alt='app logo' />");
        }

        out.println("<h1>");
	        out.println(WebServerConfig.serverDescription + "");
        out.println("</h1>");
        
        out.println("<div id='welcome0'>Welcome! " + WebServerConfig.serverName
        		+ " is here, hosted by your Android device. This can be used as a remote keyboard and as a way to enter command codes. Instructions and How-To are needed.</div>");
        
        out.println("</div>\n");
        out.println("<br />\n");
    }

	/**
     * Writes &lt;head&gt; block of default web page.
     */
	@Override
    public void writeHtmlHead(PrintWriter out, String headersString) {
        out.println("<head>\n"
                + "  <title>" + WebServerConfig.appName + " server on Android</title>\n"
                );

        // The stylesheet is inlined into the head. Page style 1 picks the Thunderword CSS and any
        // other value the plain CSS.
        switch (WebServerConfig.pageStyle) {
	        case 1:
		        String thunderwordCss = AssetUtils.readAsset(context, "webserver/web_css_internal_thunderword0.css");
	            out.print(thunderwordCss);
	            break;
	        default:
		        String plainCss = AssetUtils.readAsset(context, "webserver/web_css_internal0.css");
	            out.print(plainCss);
	    }

        out.println("</head>");
    }
	
	@Override
	public void handleWebView(PrintWriter out, String request, String headersString) {

			// Writes the wrapper top, then an empty div with the id parchment, then the wrapper
			// bottom. Any content for that div has to come from the wrapper files.
			writeHttpHeaders(out, request);

			String pageTop = AssetUtils.readAsset(context, "gameweb/run_interpreter_outwrap_top0.html");
			out.print(pageTop);
			
			out.println("<div id='parchment'>");

			out.println("\n</div>");

			String pageBottom = AssetUtils.readAsset(context, "gameweb/run_interpreter_outwrap_bottom0.html");
			out.print(pageBottom);
	}

	/**
	 * Sends a text/css header, then the named asset. Any stylesheet route can use it.
	 */
	public void writeCssResource(PrintWriter out, String request, String resourceName) {
		writeTypedHeaders(out, request, "text/css");
    	String pageData = AssetUtils.readAsset(context, resourceName);
        out.print(pageData);
    }
}
