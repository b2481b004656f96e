package com.selrino.apphelpersa.views;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a view tree depth first and collects the views that match.
 */
public class ViewFinder {

    /**
     * Every view below root (root excluded) whose tag equals the given tag.
     */
    public static Iterable<View> findViewsByTag(ViewGroup root, Object tag) {
        List<View> found = new ArrayList<>();
        collect(root, tag, false, found);
        return found;
    }

    /**
     * Every view below root (root excluded) that is VISIBLE.
     */
    public static Iterable<View> findVisibleViews(ViewGroup root) {
        List<View> found = new ArrayList<>();
        collect(root, null, true, found);
        return found;
    }

    private static void collect(ViewGroup parent, Object tag, boolean visible, List<View> found) {
        if (parent == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (visible ? child.getVisibility() == View.VISIBLE : tag.equals(child.getTag())) {
                found.add(child);
            }
            if (child instanceof ViewGroup) {
                collect((ViewGroup) child, tag, visible, found);
            }
        }
    }
}
