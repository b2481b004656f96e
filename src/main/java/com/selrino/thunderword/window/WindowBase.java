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
