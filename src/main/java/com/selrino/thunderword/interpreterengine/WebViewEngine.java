package com.selrino.thunderword.interpreterengine;

import android.content.Context;
import android.webkit.WebView;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderword.config.PathConfig;

/**
 * Runs a web story (engine code 700, Squiffy: the story is its own HTML and script) in a WebView,
 * as no native engine serves that format. Plain stand-in for a web engine host.
 */
public class WebViewEngine {

    public WebView webView;

    public void start(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        AsyncFileLogger.info("[WebViewEngine] loading " + PathConfig.defaultStoryPath);
        webView.loadUrl("file://" + PathConfig.defaultStoryPath);
    }
}
