/*
 * Runs a small blocking HTTP/1.0 server on a background thread, either as plain TCP or over TLS
 * using a PKCS12 key store read from the app assets. Each start method records the port and spawns
 * a thread that opens `serverSocket` and runs `serveConnections`. That loop accepts one client at
 * a time, reads its header lines up to the blank line and hands the GET line and all headers to
 * `routeRequest`. `routeRequest` sends `/webview` to `handleWebView` and everything else to
 * `writeDefaultPage`, which assembles the response from overridable write methods. `stop` clears
 * the shared `running` flag and closes `serverSocket`, which ends the listening loop.
 */
package com.example.android.webserver;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.example.network.WifiAddresses;
import com.selrino.webserver.WebServerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public class WebServer {
    /**
     * Used to open assets and to look up device addresses; `startSecureServer` reads the key store
     * through it.
     */
    protected Context context = null;
    protected ServerSocket serverSocket;
    private SSLServerSocketFactory sslSocketFactory;
    private int port = 8080;
    /**
     * Volatile so the listening thread sees the write made by `stop` from another thread;
     * `serveConnections` checks it before each accept.
     */
    protected volatile boolean running = true;
    /**
     * Loaded once in the constructor and reused for every page; it is an empty string if the asset
     * could not be read.
     */
    protected final String imageBase64;

    public WebServer(Context context) {
        this.context = context;
        imageBase64 = loadAssetBase64(context, "webserver/training-prof.png");
    }

    /**
     * Returns at once; the socket is bound on the new thread, so a bind failure is only printed
     * there and is never reported to the caller.
     */
    public void startServer(int port) {
        this.port = port;
        Thread t = new Thread(new Runnable() {
            public void run() {
                Log.d("SecureWebServer", "WebServer is starting up on port " + WebServer.this.port);
                try {
                    serverSocket = new ServerSocket(WebServer.this.port);
                }
                catch(Exception ex){
                    System.out.println("Error: "+ex);
                    return; // Dont try to listen.
                }
                Log.d("SecureWebServer", "Waiting for connection, port " + WebServer.this.port);
                serveConnections();
            }
        });
        t.setName("WebServer_Listen");
        t.start();
    }

    /**
     * Key material is loaded on the caller's thread, so a bad key store surfaces here as an
     * `IllegalStateException` the caller can catch; only the socket bind happens on the listening
     * thread.
     */
    public void startSecureServer(int port) {
        this.port = port;

        try {
            SSLContext ssl = SSLContext.getInstance("TLS");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            KeyStore ks = KeyStore.getInstance("PKCS12"); // does not use "BKS"
            InputStream keyStream = context.getAssets().open("webserver/keychain.p12");
            String password = WebServerConfig.keyStorePassword;
            ks.load(keyStream, password.toCharArray());
            keyStream.close();
            // The same password unlocks both the store and the private keys inside it.
            kmf.init(ks, password.toCharArray());
                // Create server socket factory using SSL context
            ssl.init(kmf.getKeyManagers(), null, null);
            sslSocketFactory = ssl.getServerSocketFactory();
        }
        catch(Exception ex) {
            throw new IllegalStateException("secure server setup failed", ex);
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                Log.d("SecureWebServer", "SECURE Web GameHostingServer is starting up on port " + WebServer.this.port);
                try {
                    serverSocket = sslSocketFactory.createServerSocket(WebServer.this.port);
                }
                catch(Exception ex){
                    System.out.println("Error: "+ex);
                    return; // Dont try to listen.
                }
                Log.d("SecureWebServer", "Waiting for SECURE connection, port " + WebServer.this.port);
                serveConnections();
            }
        });
        t.setName("WebServer_Listen_SECURE");
        t.start();
    }
    /**
     * Serves connections strictly one after another; try-with-resources closes each socket once
     * the response is written, and that close marks the end of the HTTP/1.0 body because no
     * Content-Length is sent.
     */
    public void serveConnections() {
        while (running) {
            try (Socket s = serverSocket.accept()) {
                Log.d("SecureWebServer", "Connected, sending data. remote " + s.getInetAddress());
                BufferedReader inputStream = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter outputStream = new PrintWriter(s.getOutputStream());

                String requestLine = "";
                String headersString = "";
                // Seeded with a non-empty value so the read loop runs at least once.
                String header = ".";
                while(!header.equals("")) {
                    header = inputStream.readLine();
                    // End of stream yields null, which is turned into an empty line so the loop
                    // stops instead of failing on `startsWith`.
                    if ( header == null ) {
                        header = "";
                    }
                    // Only GET lines are captured; for a request such as "POST /x HTTP/1.1",
                    // `requestLine` stays "" and the default page is served.
                    if (header.startsWith("GET ")) {
                        requestLine = header;
                    }
                    // The collected text includes the request line itself and the final empty
                    // line.
                    headersString += header + "\n";
                }

                routeRequest(outputStream, requestLine, headersString);

                // The `PrintWriter` buffers its output, so it is flushed before the try block
                // closes the socket.
                outputStream.flush();
            }
            catch(Exception ex){
                Log.e("SecureWebServer", "Error: " + ex);
                ex.printStackTrace();
            }
        }
    }

    public void routeRequest(PrintWriter outputStream, String requestLine, String headersString) {
        // The trailing space requires an exact path: "GET /webview HTTP/1.1" matches, while "GET
        // /webview?x=1 HTTP/1.1" goes to the default page.
        if(requestLine.startsWith("GET /webview ")) {
            handleWebView(outputStream, requestLine, headersString);
            return;
        }
        else {
            writeDefaultPage(outputStream, requestLine, headersString);
        }
    }

    /**
     * The base version writes a single text line with no HTTP status line; subclasses replace it.
     */
    public void handleWebView(PrintWriter outputStream, String requestLine, String headersString) {
        outputStream.println("DID YOU REMEMBER TO SUBCLASS OVERRIIDE?");
    }

    /**
     * The status line and headers must come first, then the HTML; each section is delegated to a
     * method that a subclass can replace.
     */
    public void writeDefaultPage(PrintWriter outputStream, String requestLine, String headersString) {

        writeHttpHeaders(outputStream, requestLine);
        outputStream.println("<html>\n");
        writeHtmlHead(outputStream, headersString);
        outputStream.println("\n");
        outputStream.println("<body>\n");

        writeLogoImage(outputStream, requestLine);

        writeOverrideNotice(outputStream);

        outputStream.println("<h3>headers</h3>");
        // request headers are client input, so they are escaped before being echoed
        outputStream.println("<pre>"  + TextUtils.htmlEncode(headersString) + "</pre>");
        outputStream.println("<h3>Device IPAddresses</h3>");
        outputStream.println("<pre>" + WifiAddresses.getAddressText(context) + "</pre>");

        outputStream.println("<h2>Other</h2>");
        // Wall-clock time and time since boot, both in milliseconds, are printed as raw numbers.
        long t = System.currentTimeMillis();
        outputStream.println("<pre>");
        outputStream.println(t);
        outputStream.println(SystemClock.uptimeMillis());
        outputStream.println("com.example.webservera");
        outputStream.println(WebServerConfig.customName);
        outputStream.println("</pre>");

        outputStream.println("</body>\n");

        outputStream.println("</html>\n");
    }

    public void writeHtmlHead(PrintWriter outputStream, String headersString) {
        outputStream.println("<head><title>Incant! server on Android</title></head>");
    }

    /**
     * The empty `println` ends the header block, so everything written afterwards is the body.
     */
    public void writeHttpHeaders(PrintWriter outputStream, String requestLine) {
        outputStream.println("HTTP/1.0 200 OK");
        outputStream.println("Content-Type: text/html");
        outputStream.println("GameHostingServer: Android KeyChainiDemo SSL GameHostingServer");
        outputStream.println("");
    }

    /**
     * Same as `writeHttpHeaders`, but it takes the content type from the caller and allows
     * cross-origin reads from any origin.
     */
    public void writeTypedHeaders(PrintWriter outputStream, String requestLine, String contentType) {
        outputStream.println("HTTP/1.0 200 OK");
        outputStream.println("Content-Type: " + contentType);
        outputStream.println("Access-Control-Allow-Origin: *");
        outputStream.println("GameHostingServer: Android KeyChainiDemo SSL GameHostingServer");
        outputStream.println("");
    }

    public void writeLogoImage(PrintWriter outputStream, String requestLine) {
        // The welcome heading and the embedded image are left out only for the exact path
        // "/user0".
        if(!requestLine.startsWith("GET /user0 ")) {
            outputStream.println("<H1>Welcome to Android!</H1>");
            outputStream.println("<img src='data:image/png;base64,"+imageBase64+"'/>");
            outputStream.println("<br />\n");
        }
    }

    public void writeOverrideNotice(PrintWriter outputStream) {
        outputStream.println("\n" +
                "<h3>Override this Method for Best Results!</h3>\n" +
                "");
    }

    /**
     * Closing the socket wakes the thread blocked in `accept` with an exception, so that thread
     * can see `running` is false.
     */
    protected void stop() {
        try {
            running = false;
            if(serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the asset bytes as Base64 in a single read of `available()` bytes; it returns "" on
     * any `IOException`.
     */
    public static String loadAssetBase64(Context context, String path) {
        String base64 = "";
        try (BufferedInputStream inputStream = new BufferedInputStream(context.getAssets().open(path))) {
            byte buffer[] = new byte[inputStream.available()];
            inputStream.read(buffer);
            base64 = Base64.encodeToString(buffer, Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
            base64 = "";
        }
        return base64;
    }
}
