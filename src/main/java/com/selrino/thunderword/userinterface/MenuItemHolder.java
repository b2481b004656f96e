package com.selrino.thunderword.userinterface;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Pairs a menu item with the activity that owns it.
 */
public class MenuItemHolder {
    public MenuItem menuItem;
    public Activity activity;
    /**
     * Starts false and is not set by the constructor. Callers set it after construction.
     */
    public boolean enabled = false;
    public MenuItemHolder(MenuItem menuItem, Activity activity) {
        this.menuItem = menuItem;
        this.activity = activity;
    }
}
