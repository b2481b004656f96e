/*
 * Robolectric tests of touch zooming. touch() builds multi-pointer MotionEvents from x,y pairs,
 * and the tests send them either to the holder layout of TestZoomActivityThree, where the text
 * grows or shrinks in 3 px steps, or straight to a ZoomableTextView, whose pinch scale goes into
 * NetworkPorts. tearDown resets the NetworkPorts statics the screens read and write, so each test
 * starts with tap resizing off and no zoom.
 */
package com.selrino.thunderword.userinterface;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrino.thunderword.NetworkPorts;
import com.selrino.thunderword.experimental.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J24: the zoom test screen, started from the home menu, and the zoomable text view resize text from touches. */
@RunWith(RobolectricTestRunner.class)
public class TestZoomScreensTest {

    @After
    public void tearDown() {
        NetworkPorts.resizeTapEnabled = false;
        NetworkPorts.textSizeZoom = 0f;
        NetworkPorts.textSizeZoomSet = 0;
    }

    /**
     * Takes x,y pairs, one pair per pointer, with pointer ids counting up from 0; a trailing odd
     * value is dropped by the halving. Down time and event time are the same instant; meta state,
     * buttons, device, edge flags, source and flags are all 0, and both precisions are 1.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void spreadingTwoFingersGrowsTheTextAndDoubleTapGrowsItWhenVerbose() {
        // Creates /sdcard on the machine running the tests before the home screen opens.
        new File("/sdcard").mkdirs();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records the start instead of launching, so the screen is built below from
        // the recorded intent.
        shadowOf(home).clickMenuItem(R.id.action_testzoomactivity0);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(TestZoomActivityThree.class.getName(), started.getComponent().getClassName());
        TestZoomActivityThree screen = Robolectric.buildActivity(TestZoomActivityThree.class, started).setup().get();
        View holder = screen.findViewById(R.id.holderlayout);
        TextView text = screen.findViewById(R.id.mytv);
        // The text starts at 40 px; each step below adds or removes 3.
        assertEquals(40f, text.getTextSize(), 0.01f);

        // A two-finger move with the fingers 100 px apart grows the text to 43, with no
        // pointer-down sent first.
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10, 110, 10));
        assertEquals(43f, text.getTextSize(), 0.01f);

        // single taps change nothing until resizeTapEnabled is on; then the second tap adds 3 px
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertEquals(43f, text.getTextSize(), 0.01f);
        NetworkPorts.resizeTapEnabled = true;
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertEquals(46f, text.getTextSize(), 0.01f);
    }

    @Test
    public void pinchOnTheZoomableTextScalesItFromTheSpan() {
        TestZoomActivityTwo screen = Robolectric.buildActivity(TestZoomActivityTwo.class).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        ZoomableTextView text = (ZoomableTextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Pointer index 1 sits in the action's index bits, so this is the second finger going
        // down, 100 px from the first.
        text.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 100, 0));
        text.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 300, 0));
        // 200 px wider doubles the scale: size 2 + 13 sp, and the scale is kept for rebuilt views
        assertEquals(2f, NetworkPorts.textSizeZoom, 0.001f);
        assertEquals(1, NetworkPorts.textSizeZoomSet);
        // Dividing by scaledDensity turns pixels into sp, so the check holds at any test density.
        float sp = text.getTextSize() / screen.getResources().getDisplayMetrics().scaledDensity;
        assertEquals(15f, sp, 0.01f);
    }

    @Test
    public void pinchingInAfterSpreadingShrinksTheText() {
        TestZoomActivityThree screen = Robolectric.buildActivity(TestZoomActivityThree.class).setup().get();
        View holder = screen.findViewById(R.id.holderlayout);
        TextView text = screen.findViewById(R.id.mytv);
        // The span is 100 at the second finger's down, then 150, which grows the text to 43; a
        // span of 50 then shrinks it back to 40.
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 110, 10));
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10, 160, 10));
        assertEquals(43f, text.getTextSize(), 0.01f);
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 10, 60, 10));
        assertEquals(40f, text.getTextSize(), 0.01f);
    }

    @Test
    public void aDragIsOneTapNotMany() {
        NetworkPorts.resizeTapEnabled = true;
        TestZoomActivityThree screen = Robolectric.buildActivity(TestZoomActivityThree.class).setup().get();
        View holder = screen.findViewById(R.id.holderlayout);
        TextView text = screen.findViewById(R.id.mytv);
        // The drag moves 30 px between down and up but counts as one tap. The single tap after it
        // is therefore the second tap and adds 3 px.
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 12, 10));
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 10));
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 10));
        assertEquals(40f, text.getTextSize(), 0.01f);
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        holder.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));
        assertEquals("the second tap grows the text", 43f, text.getTextSize(), 0.01f);
    }
}
