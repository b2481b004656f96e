/*
 * Runs the home-screen widget for the app: it draws each widget with the current time and a tap
 * target, and reacts to three broadcast actions. onUpdate draws every given widget through
 * updateWidget. Tapping a widget broadcasts OPENACTIVITY_ACTION back to this provider, and
 * onReceive then starts the story activity. CALLCONTENT_ACTION builds a different layout and sends
 * it to another package. The "OLD_LOGIC0" action redraws all instances through refreshViews.
 * receiveCount and updateCount are static counters shared by every call in the process and reset
 * when the process restarts.
 */
package com.selrino.thunderword;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.userinterface.StoryBidirectionalScrollingActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ThunderwordWidgetProvider extends AppWidgetProvider {


    /**
     * Raised at the start of every onReceive, before the action is checked, so it counts all
     * broadcasts, update broadcasts included; its value is stamped into widget text.
     */
    public static int receiveCount = 0;
    /**
     * Raised once per onUpdate, which the superclass's onReceive calls for update broadcasts, so
     * each such broadcast raises both counters.
     */
    public static int updateCount = 0;

    // Update widget
    static void updateWidget(Context context,
                             AppWidgetManager appWidgetManager,
                             int widgetId) {


        // Get current time
        DateFormat sdf =
                SimpleDateFormat.getTimeInstance(
                        SimpleDateFormat.MEDIUM, Locale.getDefault());
        // Uses the device locale's medium time style, for example 3:45:12 PM in US English; the
        // widget shows the time of its last update, not a running clock.
        String currentTimeString = sdf.format(new Date());

        // Construct click event pending intent
        PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(
                context, 0, new Intent(OPENACTIVITY_ACTION, null, context, ThunderwordWidgetProvider.class), PendingIntent.FLAG_IMMUTABLE);

        // Initialize the contents of the widget
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.thunderword_widget_frame);
        // Tapping the frame sends OPENACTIVITY_ACTION to this provider, which opens the story screen.
        views.setOnClickPendingIntent(R.id.layout_insidescroll_frame0,
                clickPendingIntentTemplate);

        views.setTextViewText(R.id.insideframe_textview2, currentTimeString);

        // Update the widget
        appWidgetManager.updateAppWidget(widgetId, views);

    }


    /**
     * Declared as compile-time constants because onReceive uses them as switch case labels.
     */
    private static final String CALLCONTENT_ACTION = "com.selrino.thunderword.widget.CALL_FOR_CONTENT";

    /**
     * Action of the outgoing broadcast that carries RemoteViews to another package; this provider
     * has no case for it.
     */
    private static final String REFRESHNOTIFY_ACTION = "com.selrino.thunderword.widget.REFRESH_NOTIFY";

    /**
     * Sent by the PendingIntent built in updateWidget; FLAG_IMMUTABLE stops the holder of the
     * intent from changing its contents.
     */
    private static final String OPENACTIVITY_ACTION = "com.selrino.thunderword.widget.OPEN_ACTIVITY";




    /**
     * Counts the broadcast, handles the three custom actions, and leaves every other action to the
     * superclass.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        receiveCount++;



        String action = intent.getAction();
        com.selrino.apphelpersa.logging.AsyncFileLogger.stripPackage("ThunderwordWidgetProvider got action " + action);

        // String.valueOf turns a null action into "null", which no case matches.
        switch(String.valueOf(action)) {

            // Reached when a widget frame is tapped.
            case OPENACTIVITY_ACTION: {
                com.selrino.apphelpersa.logging.AsyncFileLogger.stripPackage("[startActivity] start StoryBidirectionalScrollingActivity");

                    Intent activityIntent = new Intent(context, StoryBidirectionalScrollingActivity.class);
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // needed when starting from a non-Activity context
                    context.startActivity(activityIntent);
                break;
            }



            // This layout is not applied to this provider's widgets; it is sent as a parcelable
            // extra, with a sender name, to one fixed package.
            case CALLCONTENT_ACTION: {
                RemoteViews views = new RemoteViews(context.getPackageName(),
                        R.layout.thunderword_widget_relative0);
                views.setTextViewText(R.id.insideframe_textview0, "::: topStatusOutputMessageTextView0 updated " + receiveCount);
                views.setTextViewText(R.id.insideframe_textview1, "::: textView1 updated " + receiveCount);
                // 0xFF0000FF is opaque blue in ARGB: alpha FF, red 00, green 00, blue FF.
                views.setTextColor(R.id.insideframe_textview1, 0xFF0000FF);

                views.setTextViewText(R.id.insideframe_textview2, "::: textView2 updated " + receiveCount);
                views.setTextViewText(R.id.insideframe_textview3, "::: textView3 updated " + receiveCount);

                // setPackage limits delivery to receivers in that one package.
                Intent broadcast = new Intent(REFRESHNOTIFY_ACTION);
                broadcast.setPackage("com.selrino.interactivefictionbrowserexample");
                broadcast.putExtra("remoteViews", views);
                broadcast.putExtra("sender", "com.selrino.thunderword.experimental");
                context.sendBroadcast(broadcast);

                com.selrino.apphelpersa.logging.AsyncFileLogger.stripPackage("sendBroadcast to package " + "com.selrino.interactivefictionbrowserexample");
                break;
            }


            // A plain string label, so this branch runs only for a broadcast whose action is
            // exactly this text.
            case "OLD_LOGIC0":
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                ComponentName provider = new ComponentName(context, ThunderwordWidgetProvider.class);
                // Ids of every placed instance of this provider; the array is empty when none are
                // placed.
                int[] appIds = mgr.getAppWidgetIds(provider);
                if (appIds.length > 0) {
                    RemoteViews views = new RemoteViews(context.getPackageName(),
                            R.layout.thunderword_widget_frame);

                    // Signals a data change for each listed view id on every placed instance.
                    mgr.notifyAppWidgetViewDataChanged(appIds,
                            R.id.insideframe_textview0);
                    mgr.notifyAppWidgetViewDataChanged(appIds,
                            R.id.insideframe_textview1);
                    mgr.notifyAppWidgetViewDataChanged(appIds,
                            R.id.insideframe_textview2);
                    ComponentName name = new ComponentName(context.getPackageName(),
                            ThunderwordWidgetProvider.class.getName());
                    // Gives all instances the bare frame layout, whose texts are not set here,
                    // before refreshViews replaces it.
                    mgr.updateAppWidget(name, views);
                    // Only the first id is passed, but refreshViews pushes its views to every
                    // instance of this provider, after the bare frame above.
                    refreshViews(context, mgr, appIds[0]);

                    com.selrino.apphelpersa.logging.AsyncFileLogger.stripPackage("ThunderwordWidgetProvider revised content, callCount " + receiveCount);
                } else {
                    com.selrino.apphelpersa.logging.AsyncFileLogger.stripPackage("ThunderwordWidgetProvider git zero length ID, callCount " + receiveCount);
                }

                break;

        }

        // Runs after the switch for every action, custom ones included, so system widget
        // broadcasts such as updates still reach onUpdate.
        super.onReceive(context, intent);
    }



    // Update each of the widgets
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {


        updateCount++;
        com.selrino.apphelpersa.logging.AsyncFileLogger.stripPackage("ThunderwordWidgetProvider got onUpdate call content, ReceiveCallCount " + receiveCount + " updaeCallCount " + updateCount);

        // Each id gets its own updateWidget call, so every widget is rebuilt with a fresh time.
        for (int i = 0; i < appWidgetIds.length; ++i) {

            updateWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    /**
     * Builds the relative layout with counter-stamped texts, a larger text size, padding and a
     * translucent background. It signals data changes on the given widget only, then applies the
     * layout to every instance.
     */
    void refreshViews(Context context, AppWidgetManager mgr, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.thunderword_widget_relative0);
        views.setTextViewText(R.id.insideframe_textview0, "::: updateAppWidget topStatusOutputMessageTextView0 updated " + receiveCount);
        views.setTextViewText(R.id.insideframe_textview1, "::: updateAppWidget textView1 updated " + receiveCount);
        views.setTextColor(R.id.insideframe_textview1, 0xFF0000FF);

        views.setTextViewText(R.id.insideframe_textview2, "::: textView2 updated " + receiveCount);
        views.setTextViewText(R.id.insideframe_textview3, "::: textView3 updated " + receiveCount);

        // setFloat calls TextView.setTextSize(float) by reflection; that one-argument form takes
        // scaled pixels, so the size is 18 sp.
        views.setFloat(R.id.insideframe_textview2, "setTextSize",
                18.0f);
        // The padding values are raw pixels, 32 on each side, not density-scaled.
        views.setViewPadding(R.id.insideframe_textview3, 32, 32, 32, 32);
        // 0x7fFFFFFF is white with alpha 0x7f, which is 127 of 255, so it is about half
        // transparent.
        views.setInt(R.id.widgetHoldingLayout0,
                "setBackgroundColor", 0x7fFFFFFF);

        mgr.notifyAppWidgetViewDataChanged(widgetId,
                R.id.insideframe_textview0);
        mgr.notifyAppWidgetViewDataChanged(widgetId,
                R.id.insideframe_textview1);
        mgr.notifyAppWidgetViewDataChanged(widgetId,
                R.id.insideframe_textview2);
        mgr.notifyAppWidgetViewDataChanged(widgetId,
                R.id.insideframe_textview3);
        ComponentName name = new ComponentName(context.getPackageName(),
                ThunderwordWidgetProvider.class.getName());
        // Applied by component name, so every instance of this provider gets this layout, not just
        // widgetId.
        mgr.updateAppWidget(name, views);
    }






}
