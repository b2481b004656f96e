package com.selrino.thunderword.window;

public class FillWindow extends WindowBase {

    /**
     * Fill color (as integer ARGB).
     */
    public int fillColor;

    /**
     * Returns the semantic window kind.
     *
     * @return FILL window type
     */
    @Override
    public int getKind() {
        // Reports TYPE_BLANK (2), so callers comparing kinds treat fill windows as blank.
        return TYPE_BLANK;
    }

    // ============================================================
    // Utility
    // ============================================================

    @Override
    public String toString() {
        return "Fill color " + fillColor;
    }
}
