/*
 * Gathers process-wide mutable state into public static fields, so every class shares one copy
 * without creating an instance. The fields carry no synchronization of their own; lock offers
 * callers one shared monitor.
 */
package com.selrino.thunderecho;

import android.graphics.drawable.Drawable;

import com.selrino.thunderecho.websocket.WebSocketForwarder;
import com.selrino.thunderecho.story.StoryInfo;
import com.selrino.thunderecho.launch.LaunchRequest;
import com.selrino.thunderword.interpreterengine.InterpreterState;

import java.util.LinkedHashMap;

public class EchoState {
    public static Drawable icon;

    public static boolean ready;

    public static boolean enabled = false;

    public static int count = 0;

    public static InterpreterState interpreter = new InterpreterState();

    /**
     * Final, so every block synchronizing on it uses the same monitor object.
     */
    public static final Object lock = new Object();

    public static StoryInfo currentEntry = null;

    /**
     * Keeps insertion order when iterated; the capacity of 3 is only an initial size and grows as
     * needed.
     */
    public static LinkedHashMap<String, StoryInfo> entries = new LinkedHashMap<>(3);

    public static int index = 0;

    public static LaunchRequest primaryFlags = new LaunchRequest();

    /**
     * Starts null, unlike primaryFlags, which is allocated eagerly.
     */
    public static LaunchRequest pendingFlags = null;

    public static LaunchRequest lastFlags = null;

    /**
     * Starts at -1, below any zero-based position.
     */
    public static int selectedIndex = -1;

    public static boolean paused = false;

    public static String label = null;

    public static int mode = 2;

    public static long remGlkGeneration = -1;

    public static WebSocketForwarder webSocketForwarder = null;

    public static int dialogsOpen = 0;

    public static boolean visible = true;

    // websocket player input routed to the remote keyboard (code 5312), off with 5310
    public static boolean alternateEngineMode = false;

    /**
     * Active z-machine colours (RGB) for text style 11; -2 means unset.
     */
    public static class BridgeSpot {
        public static int zcolor_active_fg = -2;
        public static int zcolor_active_bg = -2;
    }
}
