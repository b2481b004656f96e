package com.selrino.thunderword.window;

import android.text.SpannableStringBuilder;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Per-window state held in plain public fields with no locking. Callers coordinate access.
 */
public class WindowState {

    // ============================================================
    // 1. Core Identity & Type
    // ============================================================

    /** Window type */
    public int type = 3;

    public boolean dirty = false;

    /** Window rock */
    public int rock = 0;

    /** Window index in engine */
    public int win = 0;

    // ============================================================
    // 2. Geometry & Layout
    // ============================================================

    /** Left margin offset */
    public int marginLeft = 0;

    /** Top margin offset */
    public int marginTop = 0;

    /** Window height */
    public int height = 23;

    /** Window width */
    public int width = 80;

    /** Number of rows of a text grid */
    public int gridHeight = 0;

    /** Padding frame top */
    public int paddingTop = 0;

    /** Cursor X position */
    public int cursorX = 0;

    /** Cursor Y position */
    public int cursorY = 0;

    /** Horizontal scroll offset */
    public int scrollX = 0;

    /** Vertical scroll offset */
    public int scrollY = 0;

    // ============================================================
    // 3. Content & Metrics
    // ============================================================

    /** Window title/name */
    public String title = "";

    /** Input type of this window's request: 0 line, 1 char */
    public int inputType = 0;

    /** Number of characters in window */
    public int charCount = 0;

    /** Cursor column of a text grid's input request (xpos, or -1) */
    public int inputXpos = -1;

    // ============================================================
    // 4. Selection & State
    // ============================================================

    /** Cursor row of a text grid's input request (ypos, or -1) */
    public int inputYpos = -1;

    /** Left margin of the window's view in pixels */
    public int leftPixels = -1;

    /** Top margin of the window's view in pixels */
    public int topPixels = -1;

    /** Background colour of the window's view (RGB, -1 for white) */
    public int backgroundColor = -1;
    
    /**
     * Starts null, unlike the lists below, so check for null before indexing.
     */
    public SpannableStringBuilder[] lines = null;

    /**
     * Starts null; check for null before indexing.
     */
    public ArrayList<TextStyledChunk>[] chunks = null;
    
    public boolean[] chunkFlags = null;

    // ============================================================
    // 5. Input/Output mode
    // ============================================================

    /** Is this window currently receiving input? */
    public boolean hasFocus = false;

    /** RemGlk generation of this window's current input request */
    public long inputGeneration = -1;

    /** Rendering queue for this window */
    public ArrayList<WindowBase> windowBlocks = new ArrayList<>();

    /** Image views of the window's image blocks, and those queued for removal */
    public ArrayList<ImageView> imageViews = new ArrayList<>();
    public ArrayList<ImageView> imageViewsToRemove = new ArrayList<>();

    /**
     * Style hints: hintSet[style][hint] is 1 where the hint is set, hintValues[style][hint] its
     * value. Fixed 16×10 grids of zeros. Indices past them throw ArrayIndexOutOfBoundsException.
     */
    public int[][] hintSet = new int[16][10];
    public int[][] hintValues = new int[16][10];

    // ============================================================
    // UI Representation
    // ============================================================
    /**  Aggregated displayed content */
    public SpannableStringBuilder builder = new SpannableStringBuilder();

    /**
     * Null until a view is attached.
     */
    public TextView textView = null;

    public long timestamp = -1;

    /** 1 when the status line shows this text grid and its own view is hidden */
    public int hiddenForStatus = 0;

    /** All added chunks */
    public ArrayList<TextStyledChunk> pendingChunks = new ArrayList<>(12);

    /** Chunks added since the last clear */
    public ArrayList<TextStyledChunk> activeChunks = new ArrayList<>(4);

    public WindowState() {
    }

    // ============================================================
    // Utility
    // ============================================================

    @Override
    public String toString() {
        return "rock " + rock + " win " + win + " type " + type + " skip " + hiddenForStatus;
    }

    /**
     * Duplicates are kept. Nothing in this class removes from pendingChunks, so it grows with
     * every call.
     */
    public void addChunk(TextStyledChunk chunk) {
        pendingChunks.add(chunk);
        activeChunks.add(chunk);
    }

    /**
     * Only activeChunks is emptied; pendingChunks keeps every chunk.
     */
    public void clearActiveChunks() {
        activeChunks.clear();
    }

    /**
     * With the defaults (width 80, height 23) this gives "80w23h".
     */
    public String getSizeLabel() {
        return width + "w" + height + "h";
    }
}
