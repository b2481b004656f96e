/*
 * Sizes, positions and styles the TextView that shows one Glk window, working on layout fields
 * inherited from GlkWindowArranger. layoutWindow makes buffer windows, graphics windows and
 * unhidden grid windows visible. It converts the window's size plus borderSize into pixels by
 * density, builds or reuses FrameLayout params with margins from the window, and writes the pixel
 * position back into the WindowState. It then pads text buffers, optionally paints the background,
 * lays out images for graphics windows and enables link clicks. appendWindowText runs the
 * superclass's version, then caches the TextView of the interpreter's input window when that
 * window is a text buffer.
 */
package com.selrino.thunderword.userinterface;

import android.graphics.Color;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.UiState;
import com.selrino.thunderword.config.DebugFlags;
import com.selrino.thunderword.config.DisplayMode;
import com.selrino.thunderword.config.RenderOptions;
import com.selrino.thunderword.window.WindowState;

/**
 * Applies size, margins, padding and background color to the TextView of an already set up Glk window.
 */
public class WindowLayoutPainter extends GlkWindowArranger {

    /**
     * Records the construction time in the inherited startTime for the log.
     */
    public WindowLayoutPainter() {
        startTime = System.currentTimeMillis();
        AsyncFileLogger.stripPackage("[activityPrep][redraw] constructor called, when " + startTime);
    }

    @Override
    public void layoutWindow(TextView textViewForStream, WindowState glkWindow, int lineCountTotal) {

        // pathLog gathers a trace of the steps taken across calls, with a P for each window laid
        // out.
        pathLog += "P";

        switch (glkWindow.type) {

            // Only these types are made visible here. A text grid is shown only when hiddenForStatus is
            // 0.
            case 3: // text buffer
            case 5: // graphics
                textViewForStream.setVisibility(View.VISIBLE);
                break;

            case 4: { // text grid
                if (glkWindow.hiddenForStatus == 0) {
                    textViewForStream.setVisibility(View.VISIBLE);
                }
            }
            break;

            default:
                break;
        }

        // The scale is just the density, so window units are multiplied by density to get pixels.
        scaleX = 1 * density;
        scaleY = 1 * density;

        // Width 100, borderSize 2 and density 2.0 give (100 + 2) * 2 = 204 px; the cast drops any
        // fraction.
        pixelWidth = (int)
                ((glkWindow.width + borderSize)
                * scaleX);
        pixelHeight = (int)
                ((glkWindow.height + borderSize)
                * scaleY);

        // The status view's current and measured widths are read only for the log line.
        String outWidthGet = UiState.statusView.getWidth() + "w" + UiState.statusView.getMeasuredWidth() + "mw";
        AsyncFileLogger.stripPackage("[winOut] " + pixelWidth + "w" + pixelHeight
                + " " + glkWindow.width
                + "w" + glkWindow.height
                + " " + density + "df"
                + " " + outWidthGet
                + " Glk win: " + glkWindow.toString()
        );

        pathLog += " `````winLP[" + pixelWidth + "w " + pixelHeight + "h ";

        FrameLayout.LayoutParams rlParams;
        // With reuseFrameLayoutParams on, the existing params keep their current size and must be FrameLayout
        // params. The margins below modify them in place.
        if (RenderOptions.reuseFrameLayoutParams) {
            rlParams = (FrameLayout.LayoutParams) textViewForStream.getLayoutParams();
        }
        else {
            rlParams = new FrameLayout.LayoutParams(
                    pixelWidth,
                    pixelHeight
            );
        }

        if (RenderOptions.smoothScroll) {
            switch (glkWindow.type) {

                // Smooth scroll replaces the params for text buffers whatever the reuseFrameLayoutParams
                // setting. The height wraps content up to the window height.
                case 3: {
                    // wrap the content height, capped at the window height
                    rlParams = new FrameLayout.LayoutParams(
                            pixelWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    textViewForStream.setMaxHeight(pixelHeight);
                    break;
                }

                default:
                    break;
            }
        }

        // The top margin subtracts the border before scaling, so marginTop 10, borderSize 2 and
        // density 2.0 give 16 px; leftPixels and topPixels keep these values without topOffset,
        // which only the layout params receive.
        final int marginLeft = (int) (glkWindow.marginLeft * scaleX);
        final int marginTop = (int) ((glkWindow.marginTop - borderSize) * scaleY);
        glkWindow.leftPixels = marginLeft;
        glkWindow.topPixels = marginTop;

        pathLog += marginLeft + "L " + marginTop + "T " + topOffset + "P] ";
        rlParams.setMargins(
                marginLeft,
                marginTop + topOffset,
                0,
                0
        );

        // Only text buffers get padding, 5 px at the sides and 2 px on top, unless padding is
        // disabled.
        if (!DisplayMode.paddingDisabled) {
            switch (glkWindow.type) {

                case 3: {
                    textViewForStream.setPadding(5, 2, 5, 0);
                    pathLog += " padding ";
                    break;
                }

                default:
                    break;
            }
        }
        // Setting the params after the margins makes the view lay out again with them, which
        // matters when existing params were changed in place.
        textViewForStream.setLayoutParams(rlParams);

        if (DisplayMode.applyBackgroundColor) {
            pathLog += "win_BG_color ";

            // The color int becomes uppercase hex for parseColor; values from 0 to 0xFFFFFF yield
            // an opaque #RRGGBB, so 0x336699 gives "#336699".
            String outBackgroundColor = String.format("#%06X", glkWindow.backgroundColor);

            if (DebugFlags.logBackColor) {
                AsyncFileLogger.debug("[backColor]"
                        + " just read"
                        + " outBackgroundColor "
                        + outBackgroundColor
                        + " " + glkWindow.toString()
                        + " tagz: ~setBackgroundColor"
                );
            }
            textViewForStream.setBackgroundColor(Color.parseColor(outBackgroundColor));
            // glkWindow.textView is assigned only on this background-color path.
            glkWindow.textView = textViewForStream;

        }

        // Only graphics windows get their images laid out.
        if (glkWindow.type == 5) {
            layoutImages(glkWindow);
        }

        AsyncFileLogger.stripPackage("[AndroidMovementMethod] set to LinkMovementMethod"
                + " on TextView "
                + textViewForStream.getId()
                + "/" + textViewForStream.getTag()
        );
        // Every window type gets LinkMovementMethod so link spans in its text respond to clicks.
        textViewForStream.setMovementMethod(LinkMovementMethod.getInstance());

        String outWidthSet = textViewForStream.getWidth() + "w" + textViewForStream.getMeasuredWidth() + "mw";
        AsyncFileLogger.stripPackage("[winOut][winOutSize] " + pixelWidth + "w" + pixelHeight
                + " " + (glkWindow.width)
                + "w" + glkWindow.height
                + " " + density + "df"
                + " " + outWidthSet
                + " Glk win: " + glkWindow.toString()
        );

    } // end layoutWindow


    @Override
    public void appendWindowText(WindowState glkWindow, TextView textViewForStream) {
        super.appendWindowText(glkWindow, textViewForStream);
        if (EchoState.interpreter.inputWindow != null) {
            // The TextView is cached only when this window is the input window and a text buffer;
            // any other window leaves cachedTextView unchanged.
            if (EchoState.interpreter.inputWindow.win == glkWindow.win) {
                if (glkWindow.type == 3) {

                    AsyncFileLogger.stripPackage(
                            "[glkWindowEnd] " + glkWindow.toString()
                    );

                    // remember the TextView of the input buffer window
                    cachedTextView = textViewForStream;
                }
            }
        }
        else {
            // With no input window nothing is cached and only a warning is logged.
            AsyncFileLogger.warn("glkWindowOneInput is null");
        }
    }

}
