/*
 * Holds the mutable state of one interpreter session as plain public fields with no accessors. It
 * covers story identity and path, the Glk window list, generation and timing counters, the UI
 * handler thread and image views, timer settings, screen metrics, colors and engine stop flags.
 * Any thread holding the object reads and writes the fields directly, and the final lock object is
 * there for callers that need to coordinate those accesses.
 */
package com.selrino.thunderword.interpreterengine;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selrino.thunderecho.story.StoryInfo;
import com.selrino.thunderword.window.WindowState;

import java.util.ArrayList;

public class InterpreterState {

    public String storyHash = null;

    public String storyFilePath = "";

    public StoryInfo storyInfo = null;


    /**
     * Starts as an empty array rather than null, so code can take its length or loop over it
     * before any windows exist.
     */
    public WindowState[] glkWindows = new WindowState[0];
    public WindowState inputWindow;


    public long inputGeneration = -1;

    public int changeCount = 0;
    public long generation = 0;
    public long lastFrameTime = 0;
    public long stanzaStartTime = 0;
    public long stanzaEndTime = 0;

    public int windowWidth;
    public int windowHeight;
    public boolean windowsRevised = false;
    public EngineEvent engineEvent = null;

    // UI

    public HandlerThread handlerThread;
    public Handler handler;
    public Thread workerThread;

    public ArrayList<ImageView> glyphViews = new ArrayList<>();
    public ViewGroup rootLayout = null;
    public boolean purgeImagesPending = false;

    public boolean newStoryPending = false;

    public boolean waitingForInput = false;

    public ArrayList<ImageView> pictureViews = new ArrayList<>();

    public int fontScale = 1;

    public int focusViewId = -1;

    public int pageMode = 1;

    public int scrollOffset = 0;

    public boolean engineShutdownStopIssued = false;

    public long engineStopTime = 0;

    public boolean soundEnabled = true;

    public int columns = 124;

    public int rows = 28;

    public int charWidth = 9;

    public int charHeight = 18;

    /**
     * Computed once, at construction, from the initializers above: 9 × 124 = 1116 and 18 × 28 =
     * 504. Later changes to charWidth, columns, charHeight or rows do not update these two fields.
     */
    public int screenWidth = charWidth * columns;
    public int screenHeight = charHeight * rows;

    public int screenMode = 0;

    public int payloadCount = 0;

    /**
     * Final, so every thread that synchronizes on it uses the same monitor for the whole life of
     * the object.
     */
    public final Object lock = new Object();

    public boolean initialized = false;

    /**
     * Boxed so it can hold null, a value distinct from any interval, including 0.
     */
    public Integer timerInterval = null;

    public long keyTimestamp = 0;

    public int timerTicks = 0;

    public Integer timerOverride = null;

    public Integer timerGeneration = null;

    public boolean acceptWebSocketInput = true;

    public int backgroundColorCode = 7000;
    public int textColorCode = 7100;
    public int textColor = 0;
    public int backgroundColor = 0;

    public String storyTitle = "";

    public int lastGraphicId = 0;

    public int engineMode = 2;

    public long launchTime = 0;

    public String currentWindowName = "";
    public String restoreFilePath = "";

    public long lastSoundTime = 0;
    public String soundName = "";

    public String engineName = null;

    // 1 while a story runs with no story screen (headless launch)
    public int headless = 0;
    public int inputErrorCount = 0;
    public int focusedLink = -1;

    // websocket player input routed to the engine (code 5311), off with 5310
    public boolean alternateMode = false;

    // story screens: focus request (SettingCommands code 2000), back-key mode, compact cell metrics
    public int desiredValue = 1;
    public int backButtonMode = 0;
    public boolean compactMetrics = false;
    public float cursorScale = 1f;
}
