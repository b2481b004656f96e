package com.selrino.thunderword.interpreterengine;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selrino.thunderecho.story.StoryInfo;
import com.selrino.thunderword.window.WindowState;

import java.util.ArrayList;

/**
 * Public mutable fields with no synchronization of their own. lock is there for callers to
 * synchronize on.
 */
public class InterpreterState {

    public String storyPath = null;

    public String lastPrinted = "";

    public StoryInfo renderSurface = null;


    public WindowState[] surfaceHandles = new WindowState[0];
    public WindowState activeTarget;


    public long pausedAt = -1;

    public int turnCount = 0;
    public long frameStartNanos = 0;
    public long lastFrameTime = 0;
    public long busyStartTime = 0;
    public long busyEndTime = 0;

    public int windowWidth;
    public int windowHeight;
    public boolean stopRequested = false;
    public EngineEvent stateMachine = null;

    // UI

    public HandlerThread handlerThread;
    public Handler handler;
    public Thread workerThread;

    public ArrayList<ImageView> glyphViews = new ArrayList<>();
    public ViewGroup rootLayout = null;
    public boolean imagesReady = false;

    public boolean paused = false;

    public boolean waitingForInput = false;

    public ArrayList<ImageView> pictureViews = new ArrayList<>();

    public int fontScale = 1;

    public int lastSelection = -1;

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
     * Computed once from the defaults when the object is built: 9 * 124 = 1116 wide and 18 * 28 =
     * 504 high. Later changes to columns, rows or cell size do not update them.
     */
    public int screenWidth = charWidth * columns;
    public int screenHeight = charHeight * rows;

    public int scrollX = 0;

    public int scrollY = 0;

    public final Object lock = new Object();

    public boolean initialized = false;

    /**
     * Boxed and null at start, unlike the int fields, so null can stand for nothing pending.
     */
    public Integer pendingKey = null;

    public long keyTimestamp = 0;

    public int keyCount = 0;

    public Integer pendingSelection = null;

    public Integer pendingHyperlink = null;

    public boolean autoScroll = true;

    public int basePort = 7000;
    public int maxPort = 7100;
    public int retryCount = 0;
    public int errorCount = 0;

    public String statusText = "";

    public int lastGraphicId = 0;

    public int engineMode = 2;

    public long launchTime = 0;

    public String currentWindowName = "";
    public String lastCommandText = "";

    public long lastSoundTime = 0;
    public String soundName = "";

    public String errorMessage = null;

    // 1 while a story runs with no story screen (headless launch)
    public int headless = 0;
    public int pendingAction = 0;
    public int focusedLink = -1;

    // websocket player input routed to the engine (code 5311), off with 5310
    public boolean alternateMode = false;

    // story screens: focus request (SettingCommands code 2000), back-key mode, compact cell metrics
    public int desiredValue = 1;
    public int backButtonMode = 0;
    public boolean compactMetrics = false;
    public float cursorScale = 1f;
}
