package com.example.android.webserver;

import android.app.Activity;
import android.os.Bundle;

import com.selrino.webinterface.control.WebServerControl;

/**
 * Opened from the web server's notification. With the extra "stop_server" it stops the servers.
 */
public class WebServerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("stop_server", false)) {
            WebServerControl.stopServers(getApplicationContext());
        }
        finish();
    }
}
