package com.selrino.thunderword.window;

public class WindowBase {

    /**
     * These are not final. Reassigning one changes what every getKind override returns.
     */
    public static int TYPE_TEXT = 0;
    public static int TYPE_GRAPHICS = 1;
    public static int TYPE_BLANK = 2;

    /**
     * Window bounds rectangle.
     */
    public int left;
    public int top;
    public int width;
    public int height;
    /**
     * In a graphics window's image block, the image's x and y offset inside the window (left and
     * top then hold the image's width and height).
     */
    public int right;
    public int bottom;

    // ============================================================
    // Metadata
    // ============================================================

    /**
     * Returns the semantic window kind.
     *
     * @return window type constant
     */
    public int getKind() {
        return TYPE_TEXT;
    }
}
