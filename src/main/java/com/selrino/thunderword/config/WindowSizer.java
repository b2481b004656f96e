/*
 * Applies a numbered layout preset to the shared interpreter: sound on, a grid of columns and
 * rows, a 9×18 pixel character cell, and pixel dimensions computed from them. Presets 1 to 6 also
 * set the RenderOptions flags trimLeading and smoothScroll. Mode 0 leaves both flags as they were,
 * so a call with mode 0 after mode 2 keeps them false.
 */
package com.selrino.thunderword.config;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.interpreterengine.InterpreterState;

/**
 * Window sizing and layout configuration.
 */
public class WindowSizer {
    /**
     * Screen layout presets keyed by mode index.
     */
    public static void applyLayoutPreset(int screenMode) {
        // EchoState.interpreter is read with no null check, so it must be set before any call, or
        // a NullPointerException follows.
        InterpreterState interpreter = EchoState.interpreter;
        // Stored before the switch, so a mode outside 0-6 still sets screenMode but leaves every
        // other field unchanged.
        interpreter.screenMode = screenMode;
        // Example: mode 2 gives 80 columns by 25 rows of 9×18 cells, so 720 by 450 pixels; mode 0
        // gives 124 by 28, so 1116 by 504 pixels.
        switch(screenMode){
            case 0:
                interpreter.soundEnabled = true;
                interpreter.columns = 124;
                interpreter.rows = 28;
                interpreter.charWidth = 9;
                interpreter.charHeight = 18;
                // Width and height are products of the values just assigned, so these two lines
                // must stay after the column, row and cell assignments.
                interpreter.screenWidth = interpreter.charWidth * interpreter.columns;
                interpreter.screenHeight = interpreter.charHeight * interpreter.rows;
                break;
            case 1:
                interpreter.soundEnabled = true;
                interpreter.columns = 124;
                interpreter.rows = 28;
                interpreter.charWidth = 9;
                interpreter.charHeight = 18;
                interpreter.screenWidth = interpreter.charWidth * interpreter.columns;
                interpreter.screenHeight = interpreter.charHeight * interpreter.rows;
                // Case 1 differs from case 0 only by turning trimLeading off.
                RenderOptions.trimLeading = false;
                break;
            case 2:
                interpreter.soundEnabled = true;
                interpreter.columns = 80;
                interpreter.rows = 25;
                interpreter.charWidth = 9;
                interpreter.charHeight = 18;
                interpreter.screenWidth = interpreter.charWidth * interpreter.columns;
                interpreter.screenHeight = interpreter.charHeight * interpreter.rows;
                // Cases 2 to 5 turn both trimLeading and smoothScroll off and differ only in grid
                // size: mode 3 gives 810 by 504 pixels, mode 4 gives 900 by 648.
                RenderOptions.trimLeading = false;
                RenderOptions.smoothScroll = false;
                break;
            case 3:
                interpreter.soundEnabled = true;
                interpreter.columns = 90;
                interpreter.rows = 28;
                interpreter.charWidth = 9;
                interpreter.charHeight = 18;
                interpreter.screenWidth = interpreter.charWidth * interpreter.columns;
                interpreter.screenHeight = interpreter.charHeight * interpreter.rows;
                RenderOptions.trimLeading = false;
                RenderOptions.smoothScroll = false;
                break;
            case 4:
                interpreter.soundEnabled = true;
                interpreter.columns = 100;
                interpreter.rows = 36;
                interpreter.charWidth = 9;
                interpreter.charHeight = 18;
                interpreter.screenWidth = interpreter.charWidth * interpreter.columns;
                interpreter.screenHeight = interpreter.charHeight * interpreter.rows;
                RenderOptions.trimLeading = false;
                RenderOptions.smoothScroll = false;
                break;
            case 5:
                interpreter.soundEnabled = true;
                interpreter.columns = 90;
                interpreter.rows = 64;
                interpreter.charWidth = 9;
                interpreter.charHeight = 18;
                interpreter.screenWidth = interpreter.charWidth * interpreter.columns;
                interpreter.screenHeight = interpreter.charHeight * interpreter.rows;
                RenderOptions.trimLeading = false;
                RenderOptions.smoothScroll = false;
                break;
            // Case 6 uses the same 90 by 64 grid as case 5, so 810 by 1152 pixels, but turns both
            // flags back on.
            case 6:
                interpreter.soundEnabled = true;
                interpreter.columns = 90;
                interpreter.rows = 64;
                interpreter.charWidth = 9;
                interpreter.charHeight = 18;
                interpreter.screenWidth = interpreter.charWidth * interpreter.columns;
                interpreter.screenHeight = interpreter.charHeight * interpreter.rows;
                RenderOptions.trimLeading = true;
                RenderOptions.smoothScroll = true;
                break;
        }
    }
}
