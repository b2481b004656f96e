/*
 * Supplies the widget's collection views: each request gets a new WidgetViewsFactory built with
 * the application context and the request intent.
 */
package com.selrino.thunderword;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class ThunderwordWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {

        return (new WidgetViewsFactory(this.getApplicationContext(),
                intent));
    }
}
