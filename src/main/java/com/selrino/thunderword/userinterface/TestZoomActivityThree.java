/*
 * Lets the user resize a sample TextView by touching its holder layout, and shows touch
 * diagnostics in a second label. One-finger taps less than 1.5 s apart form a series: the second
 * tap grows the text by 3 px up to 140, and a fourth tap, reachable only once the size is capped,
 * resets it to 40. Two fingers record their distance when the second finger lands, then grow or
 * shrink the text by 3 px on each later event that is farther apart or closer, within 40 to 140.
 * Tap series, touch count and zoom steps persist in fields across events, and any multi-finger
 * touch ends the tap series.
 */
package com.selrino.thunderword.userinterface;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderword.NetworkPorts;
import com.selrino.ui.R;

public class TestZoomActivityThree extends AppCompatActivity {

    /**
     * Both get the same distance when the second finger lands and are not updated during the
     * pinch, so every event farther apart than that start grows the text again.
     */
    private int pinchDistanceHigh;
    private int pinchDistanceLow;
    protected int touchCount = 0;
    /**
     * Net pinch steps: counted up only while the size is below 140 and down only while it is above
     * 40, so clamped steps don't count.
     */
    protected int zoomSteps = 0;

    protected Animation wobbleAnimation;

    /**
     * lastTapTime and tapCount carry the tap series between events; multi-finger touches zero
     * both.
     */
    protected long lastTapTime = 0;
    protected int tapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_testzoom);

        wobbleAnimation = AnimationUtils.loadAnimation(this,
                R.anim.wobble);

        final TextView sizeLabel = (TextView) findViewById(R.id.outsizeTV);
        final TextView sizedText = (TextView) findViewById(R.id.mytv);

        ViewGroup holderLayout = (ViewGroup) findViewById(R.id.holderlayout);
        holderLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {

                // Size in pixels, matching the COMPLEX_UNIT_PX used by every setTextSize call
                // here.
                final float textSize = sizedText.getTextSize();
                
                touchCount++;
                AsyncFileLogger.stripPackage("touchTextView pointerCount " + ev.getPointerCount());
                // The one- and two-finger branches overwrite this label, so this text stays only
                // for three or more fingers.
                sizeLabel.setText("PC " + ev.getPointerCount() + " tc " + touchCount);

                int action = ev.getAction();

                switch (ev.getPointerCount()) {

                    case 1: {
                        sizeLabel.setText("size " + textSize
                                + " STC " + tapCount
                                + " down? " + (action == MotionEvent.ACTION_DOWN)
                                + " steps " + zoomSteps
                        );
                        // With resizeTapEnabled off, single-finger touches are consumed without
                        // changing the size.
                        if (!NetworkPorts.resizeTapEnabled) {
                            return true;
                        }
                        // Only the finger lifting counts as a tap: down and moves of a drag do not.
                        if (action != MotionEvent.ACTION_UP) {
                            return true;
                        }

                        // taps within 1.5 seconds of each other count as a series
                        if (System.currentTimeMillis() - lastTapTime < 1500) {
                            tapCount++;
                        }
                        else {
                            tapCount = 1;
                        }
                        // At 100 px, two taps 500 ms apart give tapCount 2 and size 103, and the
                        // series restarts; at 139 px the sum 142 is clamped to 140 with a wobble,
                        // the count stays 2, and two more quick taps reach 4 and reset to 40.
                        if (tapCount == 2) {
                            float newSize = textSize + 3;
                            if (newSize > 140) {
                                newSize = 140;
                                sizedText.startAnimation(wobbleAnimation);
                            }
                            else {
                                tapCount = 0;
                                lastTapTime = 0;
                            }
                            sizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                        }
                        else if (tapCount == 4) {
                            sizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
                            tapCount = 0;
                            lastTapTime = 0;
                        }

                        // Stamped after every counted tap, including ones that just reset the
                        // series, so the 1.5 s window runs from the latest tap.
                        lastTapTime = System.currentTimeMillis();

                        return true;
                    }

                    case 2: { // as long as there are two fingers
                        tapCount = 0;
                        lastTapTime = 0;
                        sizeLabel.setText("size " + textSize);

                        // Masking is needed because the pointer index is packed into the action of
                        // a pointer-down event.
                        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
                            // The pinch is armed when the size is inside 40..140. Outside that
                            // range the event is returned unconsumed.
                            if (textSize <= 140 && textSize >= 40) {
                                sizeLabel.append(" B");
                                pinchDistanceHigh = pointerDistance(ev);
                                pinchDistanceLow = pointerDistance(ev);
                            }
                            else {
                                sizeLabel.append(" A");
                                return false;
                            }
                        }
                        else {
                            // Moves and other two-finger events compare against the start
                            // distance; an equal distance changes nothing.
                            sizeLabel.append(" C");
                            /** get the distance between the two pointers **/
                            int distance = pointerDistance(ev);

                            /** fingers spread apart: enlarge the text **/
                            if(distance > pinchDistanceHigh) {

                                if (textSize < 140) {
                                    zoomSteps++;
                                }

                                // At 139 px the sum 142 is capped at 140, and zoomSteps still
                                // counted this step because 139 was below 140.
                                float newSize = textSize + 3;
                                if (newSize > 140) {
                                    newSize = 140;
                                }
                                sizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

                            }
                            /** fingers pinched together: shrink the text **/
                            else if(distance < pinchDistanceLow) {

                                if (textSize > 40) {
                                    zoomSteps--;
                                }

                                float newSize = textSize - 3;
                                if (newSize < 40) {
                                    newSize = 40;
                                }
                                sizedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

                            }
                        }
                        sizeLabel.append(" steps " + zoomSteps);

                        return true;
                    }

                    default: { // three or more fingers

                        // A third finger ends any tap series and consumes the event without
                        // resizing.
                        tapCount = 0;
                        lastTapTime = 0;
                        return true;
                    }


                } // end switch on PointerCount
            }

        }); // end setOnTouchListener

    } // end onCreate

    // this method gets the approximate distance between the fingers
    int pointerDistance(MotionEvent ev) {
        // Needs two pointers, as the two-finger branch guarantees; each axis difference is
        // truncated before squaring, so 30.7 and 40.2 become 30 and 40 for a distance of 50.
        int xDiff = (int) (ev.getX(0) - ev.getX(1));
        int yDiff = (int) (ev.getY(0) - ev.getY(1));
        int distance = (int) Math.sqrt(xDiff * xDiff + yDiff * yDiff);
        return distance;
    }

}
