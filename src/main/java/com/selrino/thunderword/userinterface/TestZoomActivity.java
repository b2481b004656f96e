/*
 * Scales a TextView with a two-finger pinch and shows the current scale in a label. When the
 * second finger lands, onTouchEvent records the pointer distance and the current scale. Each later
 * two-pointer event turns the change in distance into a power-of-two factor on that starting
 * scale.
 */
package com.selrino.thunderword.userinterface;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.testzoom.R;

public class TestZoomActivity extends AppCompatActivity implements View.OnTouchListener {

    protected TextView sizedText;

    protected TextView sizeLabel;

    protected float zoomScale = 1.0f;
    protected float baseTextSize = 13.0f;

    protected float startScale;    // zoom scale when the pinch started
    protected int startDistance;   // distance between pointers when the pinch started


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testzoom);

        sizedText = (TextView) findViewById(R.id.mytv);
        sizeLabel = (TextView) findViewById(R.id.outsizeTV);

        // The text size is the scale plus the base size, so the starting scale of 1.0 gives 14.
        sizedText.setTextSize(zoomScale+baseTextSize);

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(event.getPointerCount() == 2) {

            // Masking drops the pointer index.
            if( (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN ) {  // second pointer went down, pinch starts

                startDistance = pointerDistance(event);
                startScale = zoomScale;

            } else {  // resize pinch

                // 200 pixels of spread double the scale. Example: starting at 1.0, fingers moving
                // 200 apart give rescale 1 and a scale of 2.0 (text size 15). Moving 200 closer
                // gives 0.5.
                float rescale = (pointerDistance(event) - startDistance)/200.0f;

                // from 0.1 to 1024
                float newScale = Math.max(0.1f,Math.min(1024.0f,((float)Math.pow(2.0,rescale))*startScale));

                AsyncFileLogger.debug("PinchZoom size " + newScale);

                zoomScale = newScale;
                sizedText.setTextSize(zoomScale+baseTextSize);

                sizeLabel.setText("Size " + newScale);
            }
        }
        // Events with other pointer counts change nothing but are still reported as handled.
        return true;
    }


    /**
     * Uses pointers 0 and 1 and truncates both deltas and the result to int.
     */
    int pointerDistance(MotionEvent ev) {
        int x = (int) (ev.getX(0)-ev.getX(1));
        int y = (int) (ev.getY(0)-ev.getY(1));
        return (int) Math.sqrt(x*x+y*y);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
