package com.selrino.thunderword.outsideapps;

/**
 * Entry point for a direct-open Activity; all handling of the incoming Intent is
 * inherited from IncomingStoryActivity.
 */
public class WebsiteIntentOpenFileActivity extends IncomingStoryActivity {
}
