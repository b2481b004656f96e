package com.selrino.thunderword.window;

import java.io.File;

/**
 * TextStyledChunk decodes this window's image and passes its left and top to
 * BitmapUtils.decodeSampledBitmap.
 */
public class GlkWindow extends WindowBase {

    /**
     * Glk object identifier.
     */
    public int glkId;

    /**
     * File path.
     */
    public String file = "";
    public String fileType = "unknown";
    public int fileFlags = 0;

    /**
     * File handle.
     */
    public File fileHandle = null;
    public String fileMode = null;

    /**
     * Returns the semantic window kind.
     *
     * @return window type constant
     */
    @Override
    public int getKind() {
        return TYPE_GRAPHICS;
    }

    @Override
    public String toString() {
        // Used in logs. TextStyledChunk replaces its commas with "§ " before passing it to
        // ErrorLog.
        return "Glk_ID " + glkId + " file " + file;
    }
}
