/*
 * Scrolls one line of text sideways as a repeating ticker, using a Scroller with a linear
 * interpolator. The view stays invisible until startMarquee starts a scroll. The framework calls
 * computeScroll while drawing. When a scroll has finished, computeScroll calls resetMarquee, which
 * starts the next cycle from minus the view width. needsRestart lets startMarquee start only one
 * scroll per cycle.
 */
package com.selrino.thunderword.userinterface;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * MarqueeTextView can be used as scrolling
 * ticker text.
 */
public class MarqueeTextView extends TextView
{
    private Scroller scroller;
    /**
     * Duration in ms for the full measured distance. startMarquee scales it by the share of that
     * distance actually scrolled.
     */
    private int rndDuration = 250;
    private int scrollStartX = 0;
    private boolean needsRestart = true;

    public MarqueeTextView(Context context)
    {
        this(context, null);
        setSingleLine();
        setEllipsize(null);
        setVisibility(INVISIBLE);
    }

    public MarqueeTextView(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, android.R.attr.textViewStyle);
        setSingleLine();
        setEllipsize(null);
        setVisibility(INVISIBLE);
    }

    public MarqueeTextView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        setSingleLine();
        setEllipsize(null);
        setVisibility(INVISIBLE);
    }

    public void resetMarquee()
    {
        // Starting one view width to the left makes every later cycle scroll the text width plus
        // the view width, not just the text width.
        scrollStartX = getWidth() * (-1);
        needsRestart = true;
        startMarquee();
    }

    public void startMarquee()
    {
        if (needsRestart) {
            this.setHorizontallyScrolling(true);
            scroller = new Scroller(getContext(), new LinearInterpolator());
            setScroller(scroller);

            // The local rndDuration below shadows the field. Example: width 400 and text 600 give
            // a measure of 1000. The first run scrolls 600 px in 150 ms. After a reset it scrolls
            // 1000 px in 250 ms.
            int scrollingLen = measureTextWidth() - (getWidth() + scrollStartX);
            int rndDuration = new
                Double(this.rndDuration*scrollingLen*1.0/measureTextWidth()).intValue();
            setVisibility(View.VISIBLE);
            scroller.startScroll(scrollStartX, 0, scrollingLen, 0, rndDuration);
            needsRestart = false;
        }
    }

    private int measureTextWidth()
    {
        TextPaint textPaint = getPaint();
        Rect rect = new Rect();
        String strTxt = getText().toString();
        textPaint.getTextBounds(strTxt, 0, strTxt.length(), rect);
        // Text bounds width plus view width, so the result is at least the view width.
        return (rect.width() + (getWidth()));
    }

    @Override
    public void computeScroll()
    {
        super.computeScroll();

        // needsRestart is false only after startMarquee has run, so a finished scroller that was
        // never started does not trigger a reset.
        if (scroller != null && scroller.isFinished()) {
            if (!needsRestart) {
                resetMarquee();
            }
        }
    }

    public int getRndDuration()
    {
        return rndDuration;
    }

    public void setRndDuration(int duration)
    {
        this.rndDuration = duration;
    }

}
