/*
 * Looks up and tears down the window states in the shared interpreter's glkWindows array. findById
 * scans the array in order by window id. releasePendingLists moves each window's image views into
 * the interpreter-wide pictureViews list and then swaps in an empty array.
 */
package com.selrino.thunderword.image;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.window.WindowState;

public class EngineObjectTable {

    public static WindowState findById(int id) {
        for (int i = 0; i < EchoState.interpreter.glkWindows.length; i++) {
            if (EchoState.interpreter.glkWindows[i].win == id) {
                return EchoState.interpreter.glkWindows[i];
            }
        }
        // Returns null when no entry has the id, which includes the case of an empty array.
        return null;
    }


    public static void releasePendingLists() {
        for (int i = 0; i < EchoState.interpreter.glkWindows.length; i++) {
            WindowState windowHandle = EchoState.interpreter.glkWindows[i];
            if (windowHandle.imageViewsToRemove.size() > 0) {
                EchoState.interpreter.pictureViews.addAll(windowHandle.imageViewsToRemove);
                windowHandle.imageViewsToRemove.clear();
            }
            if (windowHandle.imageViews.size() > 0) {
                EchoState.interpreter.pictureViews.addAll(windowHandle.imageViews);
                windowHandle.imageViews.clear();
            }
        }
        EchoState.interpreter.glkWindows = new WindowState[0];
    }


}
