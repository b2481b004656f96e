/*
 * Android service that runs one `WebServer` while it is in the foreground with an ongoing
 * notification. The intent extras "listenPort", "notificationId" and "secureServer" (which
 * defaults to true) choose the port, the notification id and plain or TLS mode. Both start paths
 * create a server only when none exists, so a later start command neither rebinds nor changes the
 * port. `createServer`, `onServerStarted` and `onServerStopped` are hooks for subclasses, and
 * `onDestroy` stops the server and removes the notification.
 */
package com.example.android.webserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.selrino.app.R;
import com.selrino.webserver.WebServerConfig;

public class WebServerService extends Service {
    protected WebServer server = null;
    protected String logTag = "SecureWebServerService";
    /**
     * Default id for the foreground notification, replaced by the "notificationId" extra when one
     * is present.
     */
    protected int notificationId = 18080;
    protected int listenPort = 8080;



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    protected int getNotificationId() { return notificationId; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent nothing is started; the call only logs and falls through to the
        // superclass.
        if(intent == null) {
            Log.e(logTag, "Intent null on onStartCommand");
        }
        else {
            this.listenPort = intent.getIntExtra("listenPort", this.listenPort);
            this.notificationId = intent.getIntExtra("notificationId", this.notificationId);
            // A missing extra means TLS, so callers must pass false to get plain HTTP.
            boolean isSecure = intent.getBooleanExtra("secureServer", true);
            try {
                if (isSecure) {
                    startSecureWebServer(listenPort);
                }
                else {
                    // The tag is switched before starting so that the plain server's log lines
                    // carry it.
                    this.logTag = "WebServerService";
                    // If trying to start an insecure service, launch the this one instead. 
                    startWebServer(listenPort);
                }
                // Runs after either start method returns without throwing.
                onServerStarted();
            } catch (Exception ex) {
                Log.e(logTag, "Exception when starting web server", ex);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public void onServerStarted() {

    }

    /**
     * Returns true when a server already exists. Because binding happens on the server's own
     * thread, a port that is already in use is not detected here and the notification is still
     * shown.
     */
    protected boolean startWebServer(int listenPort) {
        if(server == null) {
            createServer();
            Log.i(logTag, "starting WebServer on port " + listenPort);
            try {
                server.startServer(listenPort);
                showNotification(getNotificationId(), WebServerConfig.appName + getText(R.string.webserver_notification_title) + " :" + listenPort);
            } catch (Exception ex) {
                Log.e(this.logTag, "Exception on startWebServer", ex);
                server = null;
                return false;
            }
        }
        return true;
    }

    protected boolean startSecureWebServer(int listenPort) {
        if(server == null) {
            createServer();
            Log.i(logTag, "starting SecureWebServer on port " + listenPort);
            try {
                // Key store failures are thrown synchronously from here; clearing `server` lets a
                // later start command try again.
                server.startSecureServer(listenPort);
                showNotification(getNotificationId(), WebServerConfig.appName + getText(R.string.webserver_secure_notification_title) + " :" + listenPort);
            } catch (Exception ex) {
                Log.e(this.logTag, "Exception on startWebServer", ex);
                server = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Factory hook, so a subclass can supply its own `WebServer` with overridden page methods.
     */
    protected void createServer() {
        server = new WebServer(this);
    }
    public void onServerStopped() {

    }

    /**
     * The server is stopped before the hook runs; `stopForeground(true)` also removes the ongoing
     * notification.
     */
    public void onDestroy() {
        super.onDestroy();
        if (server != null) {
            server.stop();
        }
        onServerStopped();
        stopForeground(true);
    }

    protected void showNotification (int uniqueId, String notificationText) {
        Log.d(logTag, "Create an ongoing notification with id " + uniqueId + " port? " + this.listenPort);
        // Tapping the notification opens `WebServerActivity` with the "stop_server" flag set.
        Intent notificationIntent = new Intent(this, WebServerActivity.class);
        notificationIntent.putExtra("stop_server", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this);
        // From API 26 on, a notification must belong to a channel; creating a channel that already
        // exists does nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            // a foreground notification needs a channel from API 26 on
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("webserver", WebServerConfig.serverName, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "webserver");
        }
        Notification notification = builder
                .setContentTitle(notificationText)
                .setContentText(getText(R.string.notification_message))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setTicker(getText(R.string.ticker_text) + WebServerConfig.appName)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .getNotification();

        // Puts the service in the foreground under `uniqueId`, which `onDestroy` later undoes.
        startForeground(uniqueId, notification);
    }
}
