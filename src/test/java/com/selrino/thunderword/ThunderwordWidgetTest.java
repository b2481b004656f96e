/*
 * Tests the home-screen widget under Robolectric: the provider's layout and update handling, the
 * list service that reads stories from shared preferences, and the two actions the provider
 * handles. The shadow widget manager creates the widget and gives back its inflated view, so texts
 * and click listeners can be read directly. RemoteViews from the service and from a broadcast are
 * applied into a FrameLayout to check their text.
 */
package com.selrino.thunderword;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.selrino.prefs.StoryConfig;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.userinterface.StoryBidirectionalScrollingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: the home-screen widget, its list service and its actions. */
@RunWith(RobolectricTestRunner.class)
public class ThunderwordWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherUpdateBuildsTheWidgetThatOpensTheStoryScreen() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The shadow manager runs the provider for the new widget and inflates the given layout
        // for it.
        int id = shadowOf(manager).createWidget(ThunderwordWidgetProvider.class, R.layout.thunderword_widget_frame);
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals(app.getString(R.string.app_name), text(widget, R.id.insideframe_textview0));
        assertFalse(text(widget, R.id.insideframe_textview2).isEmpty());

        // updateCount is static, so the test compares against its value before the update instead
        // of a fixed number.
        int updates = ThunderwordWidgetProvider.updateCount;
        new ThunderwordWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        assertEquals(updates + 1, ThunderwordWidgetProvider.updateCount);
        // The update leaves a click listener on the frame, which the tap below uses.
        assertTrue(widget.findViewById(R.id.layout_insidescroll_frame0).hasOnClickListeners());

        // a tap on the widget opens the story screen
        widget.findViewById(R.id.layout_insidescroll_frame0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StoryBidirectionalScrollingActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void listServiceGivesTheFoundStories() {
        // One indexed story: index_mark 1 points at I1, which holds hash h1, and T1 holds 199.
        app.getSharedPreferences(StoryConfig.indexToSha256Key, 0).edit().putInt("index_mark", 1)
                .putString("I1", "h1").putInt("T1", 199).commit();
        // The second preference file maps hash h1 to a story path, from which the row takes its
        // file name.
        app.getSharedPreferences(StoryConfig.sha256ToFileKey, 0).edit().putString("h1", "/sdcard/stories/Fine.z5").commit();

        ThunderwordWidgetService service = Robolectric.setupService(ThunderwordWidgetService.class);
        RemoteViewsService.RemoteViewsFactory rows = service.onGetViewFactory(new Intent(app, ThunderwordWidgetService.class));
        rows.onCreate();
        assertEquals(1, rows.getCount());
        // Applying the RemoteViews into a FrameLayout inflates a real view whose texts can be
        // read.
        View row = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Fine.z5", text(row, R.id.insideframe_textview0));
        // Type value 199 is shown as Z-Machine in the second column.
        assertEquals("Z-Machine", text(row, R.id.insideframe_textview1));
    }

    @Test
    public void openActionStartsTheStoryScreenAndContentGoesToTheBrowser() {
        ThunderwordWidgetProvider provider = new ThunderwordWidgetProvider();
        provider.onReceive(app, new Intent("com.selrino.thunderword.widget.OPEN_ACTIVITY"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StoryBidirectionalScrollingActivity.class.getName(), started.getComponent().getClassName());
        // The start comes from a receiver context, so the intent carries FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        provider.onReceive(app, new Intent("com.selrino.thunderword.widget.CALL_FOR_CONTENT"));
        // get(0) expects no earlier broadcast in this test, so the content call's broadcast is the
        // first one.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.selrino.interactivefictionbrowserexample", sent.getPackage());
        // The broadcast carries the widget's updated RemoteViews under remoteViews, addressed to
        // one package.
        RemoteViews views = sent.getParcelableExtra("remoteViews");
        View shown = views.apply(app, new FrameLayout(app));
        assertTrue(text(shown, R.id.insideframe_textview3).startsWith("::: textView3 updated"));
    }
}
