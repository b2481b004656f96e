/*
 * Scales its text with a two-finger pinch and sets linear and subpixel text flags while a touch is
 * down. The scale grows exponentially with the change in finger span since the second finger
 * landed, clamped to 0.1–128. It is stored in NetworkPorts and shown in the action bar subtitle.
 * The text size becomes baseTextSize plus the scale, not their product.
 */
package com.selrino.thunderword.userinterface;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selrino.thunderword.NetworkPorts;
import com.selrino.thunderword.UiState;

import java.util.Locale;

/**
 * ZoomableTextView lets users pinch-to-zoom,
 * scaling the text size.
 */
public class ZoomableTextView extends AppCompatTextView {

    /**
     * scale is the current zoom factor, and startScale holds its value from when the pinch began.
     */
    private float scale = 1.0f, startScale;
    /**
     * Static, so it is shared by all instances. setTextSize(float) reads the sum in sp units.
     */
    public static float baseTextSize = 13;

    private boolean zoomEnabled = true;

    public ZoomableTextView(Context context) {
        this(context, null);
    }

    public ZoomableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int startSpan;
    private float maxScale = 128, minScale = 0.1f;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // touch feedback via text rendering flags
                setPaintFlags(getPaintFlags() | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setPaintFlags(getPaintFlags() & ~Paint.LINEAR_TEXT_FLAG & ~Paint.SUBPIXEL_TEXT_FLAG);
                break;

            default:
                break;
        }

        if (zoomEnabled) {
            // Only events with exactly two pointers act as zoom input, so three fingers change
            // nothing.
            if (event.getPointerCount() == 2) {
                int action = event.getAction();
                int maskedAction = action & MotionEvent.ACTION_MASK;
                int span = pointerDistance(event);
                // The second finger landing records the baseline. Every other two-pointer action,
                // including moves and a pointer lifting, rescales.
                if (maskedAction == MotionEvent.ACTION_POINTER_DOWN) {
                    startSpan = span;
                    startScale = scale;
                } else {
                    // Each 200 px of added spread doubles the factor. With startScale 1, a span
                    // grown by 200 gives 2, so the text size is 15 rather than 26; shrunk by 200
                    // gives 0.5.
                    float newScale = ((float) Math.pow(2, (span - startSpan) / 200.0f));
                    scale = Math.min(maxScale, Math.max(minScale,
                        (newScale * startScale)));
                    NetworkPorts.textSizeZoom = scale;
                    NetworkPorts.textSizeZoomSet = 1;
                    if (UiState.actionBar != null) {
                        UiState.actionBar.setSubtitle("Scale "
                            + String.format(Locale.US, "%.02f", scale));
                    }
                    // apply
                    setTextSize(scale + baseTextSize);
                }
            }
        }

        // The event is always consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * Fingers distance, int
     *
     * @param event event for pinch-to-zoom detection
     * @return distance between two fingers of screen
     */
    private int pointerDistance(MotionEvent event) {
        // Differences are cut to int before squaring. Example: dx 30 and dy 40 give 50.
        int x = (int) (event.getX(0) - event.getX(1));
        int y = (int) (event.getY(0) - event.getY(1));
        return (int) Math.sqrt(x * x + y * y);
    }

    // Enable or disable zoom support of this textview:
    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

}
