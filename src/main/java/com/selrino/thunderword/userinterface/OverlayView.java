/*
 * Manages the story screen's overlays and input helpers through static methods that share only two
 * log counters and the global state they write. In character input mode, onKeyDown sends typed
 * characters to Registry.playerInput. getCursorRect turns the end of a TextView's text into a
 * screen rectangle. updateEngineExitOverlay and showEngineInterruptionOverlay open the shared
 * layout overlay with either the exit panel or the halt panel, and hideEngineOverlays closes all
 * three views. Each show sets EchoState.interpreter.focusViewId and pageMode 1 before posting an
 * IndexHolder on the default EventBus, while hide sets pageMode 2 and posts a different one; the
 * logs call these requests to hide and show the keyboard.
 */
package com.selrino.thunderword.userinterface;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Debug;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.selrino.AppGlobals;
import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.resources.ResourceIds;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.SharedState;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.config.DebugFlags;
import com.selrino.thunderword.config.DisplayState;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.a.IndexHolder;
import com.selrino.thunderword.interpreterengine.EngineEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Every member is static, so the counters below and the fields written into EchoState, PathConfig
 * and DisplayState are shared by all callers.
 */
public class OverlayView {

    // key names, indexed by Android key code
    static public String[] keyNames = {
            null, null, null, null, //0-3
            null, null, null, //4-6
            "0", "1", //7-8
            "2", "3", //9-10
            "4", "5", //11-12
            "6", "7", //13-14
            "8", "9", //15-16
            "*", "#", //17-18
            "up", "down", //19-20
            "left", "right", //21-22
            null, null, null, null, null, null, //23-28
            "A", "B", //29-30
            "C", "D", //31-32
            "E", "F", //33-34
            "G", "H", //35-36
            "I", "J", //37-38
            "K", "L", //39-40
            "M", "N", //41-42
            "O", "P", //43-44
            "Q", "R", //45-46
            "S", "T", //47-48
            "U", "V", //49-50
            "W", "X", //51-52
            "Y", "Z", //53-54
            ",", ".", //55-56
            null, null, null, null, //57-60
            "tab", " ", //61-62
            "?0", "?1", //63-64
            "?2", "return", //65-66
            "delete", "`", //67-68
            "-", "=", //69-70
            "[", "]", //71-72
            "\\", ";", //73-74
            "'", "/", //75-76
            "@", null, //77-78
            null, null, //79-80
            "+", //81
            null, null, null, null, null, //82-86
            "right", "left", //87-88
            null, "pageup", //89-90
            "pagedown", "pageup", //91-92
            "pagedown", "W", //93-94
            "A", "S", //95-96
            "D", null, //97-98
            null, null, null, //99-101
            "pageup", "pagedown", //102-103
            null, null, null, null, null, null, null, //104-110
            "esc", "delete", //111-112
            null, null, null, null, null, null, null, null, null, //113-121
            "home", "end", //122-123
            null, null, null, null, null, null, null, //124-130
            "func1", "func2", "func3", "func4", //131-134
            "func5", "func6", "func7", "func8", //135-138
            "func9", "func10", "func11", "func12"}; //139-142

    /**
     * Counts ErrorLog reports of a width difference; once it reaches 2, no more such reports are
     * written while this static value lives.
     */
    static public int differenceLogCount = 0;
    /**
     * Counts ErrorLog reports of the measured width, capped at 2 in the same way as
     * differenceLogCount.
     */
    static public int widthLogCount = 0;

    /**
     * Returns true only when the key was sent on, which needs an input window in mode 1, an
     * ACTION_DOWN event and a key with a character. Every other case returns false, so the
     * caller's normal key handling still runs.
     */
    static public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no input window the method only logs a warning and ends at the final return false,
        // whatever the key or action.
        if (EchoState.interpreter.inputWindow != null) {
            // only character input mode is fed from here
            if (EchoState.interpreter.inputWindow.inputType == 1 && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Keys with no character, such as arrows and function keys, give 0 here and
                // are left to the caller.
                char charlar = (char) event.getUnicodeChar();
                if (charlar == 0) {
                    return false;
                }
                String charStr = String.valueOf(charlar);

                if (DebugFlags.debugLogging) {
                    AsyncFileLogger.debug("activityKeystrokes onKeyDown got '" + charStr + "' keycode " + keyCode + " tagz: ~Input_Char");
                }

                // The one path that returns true, and it does so only after the character has been
                // handed to playerInput.
                Registry.playerInput.send(charStr);

                return true;
            }
        } else {
            AsyncFileLogger.warn("onKeyDown found glkWindowOneInput null, tagz: ~Input_Char");
        }

        return false;
    }

    /**
     * Builds a screen-space rectangle for the last character. Its height comes from the line
     * bounds and its width from the gap between the x positions of the last two offsets. Returns
     * null while the TextView has no layout yet.
     */
    static public Rect getCursorRect(final TextView textViewCursor0) {
        Rect rectCursor = new Rect();
        Context context = textViewCursor0.getContext();

        CharSequence charSequenceOri = textViewCursor0.getText();
        Layout layoutOri = textViewCursor0.getLayout();
        if (layoutOri == null) {
            AsyncFileLogger.info("[glkWindowEnd] layout null");
            return null; //window not yet initialized?
        }

        int lengthOri = charSequenceOri.length();
        // The last two offsets are measured. For text of length 10 these are offsets 8 and 9, so
        // the gap between their x positions is the width of the character at offset 8.
        int indexTailOri = lengthOri - 2;
        int indexTailMaybeMoreThanOri = lengthOri - 1; // zero indexed length

        double curXLeftOri = layoutOri.getPrimaryHorizontal(indexTailOri);
        double curXRightOri = layoutOri.getPrimaryHorizontal(indexTailMaybeMoreThanOri);

        int lineOriLeft = layoutOri.getLineForOffset(indexTailOri);
        int lineOriRightMaybe = layoutOri.getLineForOffset(indexTailMaybeMoreThanOri);

        boolean confusedScreenWiseLogic = false;

        // When a wrap puts the two offsets on different lines, the plain x gap does not describe
        // one line, so the screen-space check below picks which line to use.
        if (lineOriLeft != lineOriRightMaybe){
            confusedScreenWiseLogic = true;
        }
        // Line bounds come back in layout coordinates; the next steps move top and bottom to
        // screen coordinates.
        layoutOri.getLineBounds(lineOriLeft, rectCursor);

        int[] topLeft = new int[2];
        textViewCursor0.getLocationOnScreen(topLeft);

        int realCursorY = textViewCursor0.getScrollY();
        int extraPadY = textViewCursor0.getCompoundPaddingTop();
        // Screen y equals the view's screen top minus its vertical scroll plus its top compound
        // padding. For example, top 200, scroll 50 and padding 10 give an offset of 160, which is
        // added to both edges.
        int trueCursorY = topLeft[1] - realCursorY + extraPadY;

        rectCursor.top += trueCursorY;
        rectCursor.bottom += trueCursorY;

        // the last two characters sit on different lines: use the line with more room on screen
        if (confusedScreenWiseLogic) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int screenHeight = display.getHeight();

            double curXRightOri2;
            // Compares the room above the line (its top) with the room below it (screen height
            // minus bottom). If more room is above, the left offset's line is kept and the
            // rectangle runs to that line's right end. Otherwise the rectangle moves to the right
            // offset's line and starts at that line's left edge.
            if (rectCursor.top > screenHeight - rectCursor.bottom) {
                curXRightOri2 = layoutOri.getLineRight(lineOriLeft);
            } else {
                rectCursor = new Rect();
                layoutOri.getLineBounds(lineOriRightMaybe, rectCursor);
                rectCursor.top += trueCursorY;
                rectCursor.bottom += trueCursorY;

                curXRightOri2 = curXRightOri;
                curXLeftOri = layoutOri.getLineLeft(lineOriRightMaybe);
            }

            curXRightOri = curXRightOri2;
        }

        // Screen x equals the view's screen x, plus the glyph x, plus the left compound padding,
        // minus the horizontal scroll. For example, view x 20, glyph x 100, padding 8 and scroll 0
        // give 128, which is added to the left edge from the line bounds.
        double viewLocationLeft = topLeft[0] + curXLeftOri + textViewCursor0.getCompoundPaddingLeft() - textViewCursor0.getScrollX();
        rectCursor.left = (int)(rectCursor.left + viewLocationLeft);
        // Right is the new left plus the x gap between the two offsets. With x positions 100 and
        // 112, the rectangle is 12 px wide.
        rectCursor.right = (int)(curXRightOri + rectCursor.left - curXLeftOri);
        return rectCursor;
    }



    /**
     * Acts on event.code. Code 20 hides the overlay. Code 1 shows a green panel that reports a
     * normal exit, and every other code shows a red panel that includes the code. For these last
     * two, the run-state message, memory figures, button handlers and a focus request are also
     * added.
     */
    static public void updateEngineExitOverlay(View rootView, EngineEvent event) {
        if (rootView != null) {
            // syncPaths is set by the end-current button in showEngineInterruptionOverlay. Here it
            // is cleared and nothing is shown, so exactly one call after that click is skipped.
            if (PathConfig.syncPaths) {
                PathConfig.syncPaths = false; //consume flag

                AsyncFileLogger.warn( "[inputFocus][keyboardHide] SKIP Exit Engine Oerlay, autoStartIsAlreadyConfirmedByUserExitFlag");
            } else {
                int code = event.code;

                boolean overlayDirMode = true;

                // This lookup is not null-checked and is cast to FrameLayout, so the root view
                // must contain this overlay as a FrameLayout.
                FrameLayout engineExitFullOverlay = (FrameLayout) rootView.findViewById(
                        ResourceIds.ViewIds.verybottom_layoutOverlay0);

                // Code 20 is handled before any exit panel is made visible, so for that code only
                // the full overlay is touched.
                switch (code) {
                    case 20: {

                        engineExitFullOverlay.setVisibility(View.GONE);
                        overlayDirMode = false;
                        break;
                    }

                    default: {
                        Context context = rootView.getContext();
                        Context applicationContext = context.getApplicationContext();

                        String errPrintMeta = "[storyActivity][storyOverlay][exitOverlay][inputFocus][keyboardHide] interpreter exited overlay";
                        AsyncFileLogger.warn(errPrintMeta);

                        TextView engineExitOverlayText0;
                        TextView engineExitOverlayText1;

                        engineExitFullOverlay.setVisibility(View.VISIBLE);

                        View engineExitOverlay0 = rootView.findViewById(ResourceIds.ViewIds.verybottom_engineExitOverlay0);
                        engineExitOverlay0.setVisibility(View.VISIBLE);

                        // The halt panel shares the full overlay with the exit panel, so it is
                        // hidden to leave only the exit panel showing.
                        ViewGroup haltInterruptOverlay0 = (ViewGroup) rootView.findViewById(ResourceIds.ViewIds.verybottom_haltStory0);
                        haltInterruptOverlay0.setVisibility(View.GONE);

                        System.gc();


                        engineExitOverlayText0 = (TextView) rootView.findViewById(ResourceIds.ViewIds.verybottom_engineStateOverlay0);
                        engineExitOverlayText1 = (TextView) rootView.findViewById(ResourceIds.ViewIds.verybottom_engineStateOverlay1);

                        // The texts are cleared first because the lines below append, and a repeat
                        // call would otherwise stack old messages.
                        engineExitOverlayText0.setText("");
                        engineExitOverlayText1.setText("");

                        switch (code) {
                            case 1: {
                                String techMessage = "'exited normally' message', Throw exception here?"
                                        + " autoStartIsAlreadyConfirmedByUserExitFlag? " + PathConfig.syncPaths;
                                AsyncFileLogger.info("[CodeChangeP] " + techMessage);

                                engineExitOverlayText0.append("\nInterpreter Engine exited normally.");
                                engineExitOverlayText0.append("\n"); //force blank line break just in case

                                // The colour and alpha are set on the full overlay, so the success
                                // state tints the whole overlay at 85% opacity.
                                engineExitFullOverlay.setBackgroundColor(Color.GREEN);
                                engineExitFullOverlay.setAlpha(0.85f);
                                break;
                            }
                            case 20: {
                                engineExitFullOverlay.setVisibility(View.GONE);

                                overlayDirMode = false;
                                break;
                            }
                            default: {
                                // For example, code 7 shows "Interpreter Engine exited with ERROR
                                // ERR-A-7." on a red overlay at 75% opacity.
                                engineExitOverlayText0.append("Interpreter Engine exited with ERROR ERR-A-"
                                        + code + ".");
                                engineExitOverlayText0.append("\n"); //force blank line break just in case

                                engineExitFullOverlay.setBackgroundColor(Color.RED);
                                engineExitFullOverlay.setAlpha(0.75f);
                            }
                        }

                        if (overlayDirMode) {
                            engineExitOverlayText1.append("\nMessage :::" + StateHolder.runState.message + ":::");
                        }

                        if (overlayDirMode) {
                            engineExitOverlayText1.append("\nPeak memory usage: "
                                    + SharedState.peakMemoryBytes + " bytes");
                            // The current figure adds the Java runtime's total memory to the
                            // allocated native heap. Both are in bytes.
                            engineExitOverlayText1.append("\n Memory usage now: "
                                    + (Runtime.getRuntime().totalMemory() + Debug.getNativeHeapAllocatedSize())
                                    + " bytes");

                            Button restartButton = (Button) rootView.findViewById(
                                    ResourceIds.ViewIds.verybottom_engineExitState_restart_button0);
                            if (restartButton != null) {
                                // A view holds one click listener, so each call replaces the
                                // handler from any earlier call rather than adding another one.
                                restartButton.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        EventBus.getDefault().post(new IndexHolder(102));
                                    }
                                });

                            }

                            Button pickNewButton1 = (Button) rootView.findViewById(
                                    ResourceIds.ViewIds.verybottom_engineExitState_picknew_Button1);
                            if (pickNewButton1 != null) {
                                pickNewButton1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AsyncFileLogger.info("[activity][closeActivity][inputFocus][keyboardHide] button clicked!");
                                        EventBus.getDefault().post(new IndexHolder(101));
                                    }
                                });
                            }

                            // move focus to the pick-new button so the keyboard hides
                            EchoState.interpreter.focusViewId = ResourceIds.ViewIds.verybottom_engineExitState_picknew_Button1;
                            // The focus target and page mode are set before the post, so both
                            // values are already in place when the event goes out.
                            EchoState.interpreter.pageMode = 1;
                            AsyncFileLogger.debug("[inputFocus][keyboardHide] generating EventInputFocusSet to hide keyboard");
                            EventBus.getDefault().post(new IndexHolder(100));
                        }
                        break;
                    }

                }

            }
        }
    }



    /**
     * Shows the full overlay with the halt panel and hides the exit panel, then wires the
     * end-current and keep-running buttons. outPath records which views were found as letters A to
     * E, so "ABCDE" in the log means all five were present.
     */
    static public void showEngineInterruptionOverlay(final View rootView0) {

        String outPath = "";
        AsyncFileLogger.info("[CodeChangeE] askUserEngineInterruptionOverlay");

        if (rootView0 != null) {
            final View viewGroupStoryExit0 = rootView0.findViewById(ResourceIds.ViewIds.verybottom_engineExitOverlay0);
            if (viewGroupStoryExit0 != null) {
                viewGroupStoryExit0.setVisibility(View.GONE);
                outPath = outPath + "A";
            }

            final View viewGroupStoryOverlay0 = rootView0.findViewById(ResourceIds.ViewIds.verybottom_layoutOverlay0);
            if (viewGroupStoryOverlay0 != null) {
                viewGroupStoryOverlay0.setVisibility(View.VISIBLE);
                outPath = outPath + "B";
            }


            final ViewGroup haltInterruptOverlay0 = (ViewGroup) rootView0.findViewById(ResourceIds.ViewIds.verybottom_haltStory0);
            if (haltInterruptOverlay0 != null) {
                haltInterruptOverlay0.setVisibility(View.VISIBLE);
                outPath = outPath + "C";
            }

            final Button endCurrentButton0 = (Button) rootView0.findViewById(ResourceIds.ViewIds.verybottom_haltStoryEndCurrentButton0);

            if (endCurrentButton0 != null) {
                outPath = outPath + "D";
                endCurrentButton0.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Used only for the log line below.
                        String path = "[" + PathConfig.autoStartFilePick + "/" + PathConfig.autoStartEngineCode + " " + PathConfig.defaultStoryPath + "]";

                        AsyncFileLogger.info("[launch] " + path);

                        // Setting syncPaths makes the next updateEngineExitOverlay call skip
                        // showing the exit overlay.
                        PathConfig.followLinks = true;
                        PathConfig.syncPaths = true;

                        EventBus.getDefault().post(new IndexHolder(104));

                        // Both buttons clear the pending interruption flag before hiding the
                        // overlays, so either choice closes the prompt in the same way.
                        Preferences.storyInterruptionPending = false;

                        OverlayView.hideEngineOverlays(rootView0);
                    }
                });

            }

            final Button keepRunningButton = (Button) rootView0.findViewById(ResourceIds.ViewIds.verybottom_haltStoryKeepRunningButton);

            if (keepRunningButton != null) {
                outPath = outPath + "E";
                keepRunningButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Preferences.storyInterruptionPending = false;
                        OverlayView.hideEngineOverlays(rootView0);
                    }
                });

            }

            // The keep-running button gets focus, and pageMode 1 plus the posted event match what
            // updateEngineExitOverlay does for its own buttons.
            EchoState.interpreter.focusViewId = ResourceIds.ViewIds.verybottom_haltStoryKeepRunningButton;
            EchoState.interpreter.pageMode = 1;
            AsyncFileLogger.debug("[inputFocus][keyboardHide][storyOverlay] generating EventInputFocusSet to hide keyboard");
            EventBus.getDefault().post(new IndexHolder(100));

        }
        else {
            AsyncFileLogger.error("[auto][engineUnload][engineStop][enginePrep][outsideApp][storyFile][startActivity][activityPrep] rootView0 is null");
        }

        AsyncFileLogger.info("[auto][engineUnload][engineStop][enginePrep][outsideApp][storyFile][startActivity][activityPrep] outPath " + outPath);
    }

    /**
     * Hides the exit panel, the full overlay and the halt panel when each one is found.
     */
    static public void hideEngineOverlays(View rootView0) {
        String outPath = "";

        if (rootView0 != null) {

            View viewGroupStoryExit0 = rootView0.findViewById(ResourceIds.ViewIds.verybottom_engineExitOverlay0);
            if (viewGroupStoryExit0 != null) {
                viewGroupStoryExit0.setVisibility(View.GONE);
                outPath = outPath + "A";
            }

            View viewGroupStoryOverlay0 = rootView0.findViewById(ResourceIds.ViewIds.verybottom_layoutOverlay0);
            if (viewGroupStoryOverlay0 != null) {
                viewGroupStoryOverlay0.setVisibility(View.GONE);
                outPath = outPath + "B";
            }


            ViewGroup haltInterruptOverlay0 = (ViewGroup) rootView0.findViewById(ResourceIds.ViewIds.verybottom_haltStory0);
            if (haltInterruptOverlay0 != null) {
                haltInterruptOverlay0.setVisibility(View.GONE);
                outPath = outPath + "C";
            }
        }

        // This runs even when rootView0 is null, so each call always sets pageMode 2 and posts the
        // event that the log calls showing the keyboard.
        EchoState.interpreter.pageMode = 2;
        AsyncFileLogger.debug("[inputFocus][keyboardHide][storyOverlay] generating EventInputFocusSet to show keyboard");
        EventBus.getDefault().post(new IndexHolder(103));
    }


    /**
     * The work is posted to the main text view's queue, so it runs later on the UI thread, when
     * the measured width reflects a finished layout. A null main view only logs a warning.
     */
    static public void measureMonospaceTextWidth(final TextView mainTextView0, final TextView outputTopGlkFixedWindow0, final DisplayMetrics metrics) {
        if (mainTextView0 == null) {
            AsyncFileLogger.warn("textViewWidthMeasure0 is null");
        } else {
            mainTextView0.post(new Runnable() {
                @Override
                public void run() {

                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mainTextView0.getLayoutParams();
                    DisplayState.mainViewWidth = mainTextView0.getMeasuredWidth();
                    // DisplayState.mainViewWidth holds the measured width in pixels here. A 1080 px
                    // view gives 13.5 px per character.
                    float perCharWidth = DisplayState.mainViewWidth / 80f;

                    // expected width of 80 monospace characters
                    float calcToPixelsMeasureExpected = (9f * metrics.density) * 80f;
                    // The expected width for 80 characters is 9 dp each. At density 3 that is 27
                    // px per character, or 2160 px; at density 1.5 it is 1080 px.
                    int calcToPixelsMeasureExpectedInt = (int) calcToPixelsMeasureExpected;

                    if (widthLogCount < 2) {
                        ErrorLog.log(40, "SA", 101, "80chars mono " + "15sp", String.valueOf(DisplayState.mainViewWidth), String.valueOf(perCharWidth), String.valueOf(calcToPixelsMeasureExpectedInt));
                        widthLogCount ++;
                    }
                    AsyncFileLogger.info("[measureText] " + mainTextView0.getMeasuredWidth()
                            + "mw " + mainTextView0.getMeasuredWidthAndState() + "mws "
                            + "perCharWidth: " + perCharWidth
                            + " calcToPixelsMeasureExpected " + calcToPixelsMeasureExpected
                            + " calcToPixelsMeasureExpectedInt " + calcToPixelsMeasureExpectedInt);

                    // Only a view wider than the expected width is handled; a narrower or equal
                    // view leaves textScale unchanged.
                    if (calcToPixelsMeasureExpectedInt < DisplayState.mainViewWidth) {
                        int difference = DisplayState.mainViewWidth - calcToPixelsMeasureExpectedInt;
                        AsyncFileLogger.warn("[measureText] detected difference: " + difference);


                        if (differenceLogCount < 2) {
                            ErrorLog.log(10, "SA", 102, "80chars mono " + "15sp DIFFERENCE", String.valueOf(DisplayState.mainViewWidth), String.valueOf(perCharWidth), String.valueOf(difference));
                            differenceLogCount ++;
                        }

                        // A gap of 6 px or more sets textScale to 14.8 sp and applies it to the
                        // fixed window. For example, a 1100 px view against 1080 px expected gives
                        // 20, which applies it.
                        if (difference > 5) {
                            DisplayState.textScale = 14.8f;

                            if (outputTopGlkFixedWindow0 != null) {
                                outputTopGlkFixedWindow0.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayState.textScale);
                            } else {
                                if (AppGlobals.crashReportingEnabled) {
                                    FirebaseCrash.log("measureGlkWindowMonospaceTextWidth outputTopGlkFixedWindow0 is null" + " SPOT_A_00_Z00");
                                }
                                AsyncFileLogger.warn("outputTopGlkFixedWindow0 is null here");
                            }
                        }
                    }

                    // Regardless of the measurement, a volumeLevel of 3 hides the main text view.
                    if (Preferences.volumeLevel == 3) {
                        mainTextView0.setVisibility(View.GONE);
                    }

                }
            }); //end width measurement Runnable
        }
    }
}
