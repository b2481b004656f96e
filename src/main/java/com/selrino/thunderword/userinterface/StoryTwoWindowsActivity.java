/*
 * Drives the story screen: a fixed text grid shown above a main scrolling text view, plus input
 * fields, quick-key buttons and error labels. onResume registers with the default EventBus and
 * calls setupViews, which finds and wires the views, picks the windows to show from
 * EchoState.interpreter (held as glkState) and calls redraw. redraw clears the screen when a new
 * story is pending, picks windows again when they were revised, and renders their text chunks into
 * the two views. The subscriber methods handle engine frames, window lists, input rejections,
 * layout changes and close requests, mostly by calling redraw, setupViews or showInputError on the
 * main thread. Writes to the shared interpreter's generation and window array are made while
 * holding EchoState.lock.
 */
package com.selrino.thunderword.userinterface;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.storyui.R;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.dialog.EmptyMarker;
import com.selrino.thunderecho.values.IntBox;
import com.selrino.thunderecho.launch.LaunchBroadcasts;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.UiState;
import com.selrino.thunderword.NetworkPorts;
import com.selrino.thunderword.a.IndexHolder;
import com.selrino.thunderword.config.DebugFlags;
import com.selrino.thunderword.config.DisplayMode;
import com.selrino.thunderword.config.DisplayState;
import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.config.RenderOptions;
import com.selrino.thunderword.events.SaveEvent;
import com.selrino.thunderword.events.StoryClosedEvent;
import com.selrino.thunderword.events.StoryErrorEvent;
import com.selrino.thunderword.events.StoryLoadedEvent;
import com.selrino.thunderword.events.WindowEvent;
import com.selrino.thunderword.interpreterengine.EngineEvent;
import com.selrino.thunderword.interpreterengine.InterpreterState;
import com.selrino.thunderword.storylaunch.EventActivityStart;
import com.selrino.thunderword.windowstate.EngineExitEvent;
import com.selrino.thunderword.windowstate.EngineStateHolder;
import com.selrino.thunderword.output.EventOutputNewFrameTickle;
import com.selrino.thunderword.windowstate.WindowList;
import com.selrino.thunderword.state.GenerationRecord;
import com.selrino.thunderword.window.TextStyledChunk;
import com.selrino.thunderword.window.WindowState;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StoryTwoWindowsActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Static, so the count outlives a recreate() of the activity and is shared by all instances;
     * it is only used in log text about how often redraw picked windows again.
     */
    protected static int glkRevisedCount = 0;
    /**
     * Static count of the new-story resets that redraw has done; like glkRevisedCount, it appears
     * only in log messages.
     */
    protected static int requestArrangeResetCount = 0;
    protected ViewGroup rootView;
    /**
     * Counts EngineExitEvent deliveries, including ones skipped by skipOutputRedraw; the other
     * handlers read it only for audit logs.
     */
    protected int outputTickleCount = 0;
    /**
     * Set to EchoState.interpreter by setupViews. It stays null until then, which is why redraw
     * does nothing before setupViews has also set topStatusView.
     */
    protected InterpreterState glkState;
    protected TextView topStatusView;
    protected TextView widthMeasureView;
    protected StoryInputHandler inputController;
    protected EditText inputEdit0;
    protected EditText inputEdit1;
    protected TextView topGlkFixedView;
    protected ViewGroup storyDynamicLayout;
    protected TextView errorOutputView;
    protected TextView inputMessage0View;
    protected TextView inputMessage1View;
    protected EditText inputEdit2;
    protected TextWatcher inputWatcher0;
    protected TextWatcher inputWatcher1;
    protected Button inputKey0Button;
    protected Button inputKey1Button;
    protected Button inputKey2Button;

    /**
     * Grows by one on each redraw call that gets the lock, even when topStatusView is still null;
     * renderWindows puts it in the main view's tag.
     */
    protected int redrawCount = 0;

    /**
     * Created by setupMainOutputView on each setupViews call, so the buffer window is always drawn
     * into the current instance, never an old detached one.
     */
    protected TextView mainWindowView = null;
    /**
     * True while updateInputEnable last saw a negative inputGeneration; redraw then calls
     * updateInputEnable so the fields leave the blue waiting state as soon as the generation
     * becomes non-negative.
     */
    protected boolean inputWaiting = false;
    protected String[] keyLabels;
    /**
     * Holds at most two windows, with the grid first and the buffer second, as built by
     * detectWindows; renderWindows draws them in that order.
     */
    protected WindowState[] windowsToDraw;
    protected DisplayMetrics displayMetrics;
    protected CharSequence windowCountLabel;
    /**
     * Set by detectWindows when the top-left grid is one row high; renderWindows then passes a
     * column number to each chunk of that grid.
     */
    protected boolean hasFullWidthInput;
    protected ArrayList<TextView> dynamicViews;
    /**
     * Public and read by onEventMainThread(EventOutputNewFrameTickle), which clears it and
     * schedules a recreate 16 ms later when it is true.
     */
    public boolean attachFailureFlag;
    /**
     * Remembers that showInputError last showed an error, so redraw can show it again with the
     * controller's current error code.
     */
    protected boolean inputErrorShown;

    public StoryTwoWindowsActivity() {
        // Index 0 is the space sent by the first key button. Indexes 1 and 2 are rewritten by
        // updateInputEnable for each keystroke request, and an empty label keeps its button
        // hidden.
        keyLabels = new String[] { " ", "Y", "N" };
        windowsToDraw = new WindowState[0];
        windowCountLabel = " window count 0 ";
        hasFullWidthInput = false;
        dynamicViews = new ArrayList<>();
        attachFailureFlag = false;
        inputErrorShown = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AsyncFileLogger.stripPackage("[activityPrep][storyActivity][startActivity][2WinOut] onCreate");
        setContentView(R.layout.activity_story_twowindows_with_bar);
        // rootView is kept because scheduleFastRecreate posts on it and the immersive-mode and
        // background-colour handlers restyle it.
        rootView =  (ViewGroup) findViewById(R.id.storyTopMostLayout);

        // The immersive-mode call here passes true; onEventMainThread(IntBox) passes false for
        // layout-change values other than 1 and 2.
        ImmersiveModeHelper.applyImmersiveMode( getWindow(), true);
        ImmersiveModeHelper.applyBackgroundColor(rootView);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Measures the monospace character width with the width view, the grid view and the
        // metrics that setupViews saved. Before setupViews has run, these fields are still null.
        OverlayView.measureMonospaceTextWidth(widthMeasureView, topGlkFixedView, displayMetrics);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The check keeps a second register call from throwing when onResume runs again
            // without an onPause in between.
            if( !EventBus.getDefault().isRegistered(this) ) {
                EventBus.getDefault().register(this);
                AsyncFileLogger.stripPackage("EventBus registered");
            }
            // setupViews runs on every resume, so views, watchers and button listeners are found
            // and wired again each time the activity comes back.
            setupViews();
        } catch(Exception e) {
            // Any failure while wiring views is logged and reported with code 500 instead of
            // crashing the resume; the screen may then be only partly set up.
            AsyncFileLogger.error("Exception in onResumeStageTwo() "
                    + windowCountLabel + " redraw " + redrawCount,e);
            ErrorLog.log(10, "SA",500, "crash in onResumeStageTwo()", null, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here means no bus events reach this activity while it is paused, so no
        // redraw runs on a view hierarchy that is not in front.
        if ( EventBus.getDefault().isRegistered(this) ) {
            EventBus.getDefault().unregister(this);
            AsyncFileLogger.stripPackage("[redraw] onPause EventBus unregistered");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AsyncFileLogger.stripPackage("[redraw] onDestroy");
    }

    /**
     * Styles both input fields for the pending request: colour, hint, and which quick-key buttons
     * show. The three buttons are hidden first and shown again only for a keystroke request
     * (focusedLink 1) with a known scrollOffset.
     */
    protected void updateInputEnable() {
        String inputHint;
        int inputBackgroundColor;
        AsyncFileLogger.debug("[inputEnable] glkIncomingUpdateGeneration " + glkState.inputGeneration);
        // A non-negative inputGeneration gives the ready colors and hints. A negative one gives the blue
        // "when ready" state and sets inputWaiting.
        if( glkState.inputGeneration >= 0L ) {
            inputBackgroundColor = Color.parseColor("#C5E1A5");
            inputHint = "Input here";
            inputKey0Button.setVisibility( View.GONE );
            inputKey1Button.setVisibility( View.GONE );
            inputKey2Button.setVisibility( View.GONE );
            // focusedLink 1 gives the keystroke hints and buttons, 2 gives a line-or-keystroke
            // hint, and any other value keeps the green "Input here" style.
            switch( EchoState.interpreter.focusedLink ) {
                case 1:
                    inputBackgroundColor = Color.parseColor("#F1D8F7");
                    inputHint = "Keystroke here";
                    keyLabels[1] = "";
                    keyLabels[2] = "";

                    boolean specialKeys = true;
                    // Example: scrollOffset 2 sets labels "y" and "n", so button 1 shows "[y]",
                    // button 2 shows "[n]", and button 0 (space) is also shown. An unknown offset
                    // leaves both labels empty and all three buttons hidden.
                    switch( EchoState.interpreter.scrollOffset ) {
                        case 1:
                            inputHint =  "Press [space] key here";
                            break;
                        case 2:
                            inputHint =  "Press [Y] or [N] key here";
                            keyLabels[1] = "y";
                            keyLabels[2] = "n";
                            break;
                        case 3:
                            inputHint =  "Press [space] or [R] key here";
                            keyLabels[1] = "r";
                            break;
                        case 4:
                            inputHint =  "Press [space] or [H] key here";
                            keyLabels[1] = "h";
                            break;
                        case 5:
                            inputHint =  "Press [space] or [Q] key here";
                            keyLabels[1] = "q";
                            break;
                        default:
                            specialKeys = false;
                    }
                    if( specialKeys ) {
                        inputKey0Button.setVisibility(View.VISIBLE);
                    }
                    // Labels 1 and 2 were cleared at the start of this case, so a button only
                    // appears when the chosen scrollOffset case filled its label.
                    if( keyLabels[1].length() > 0 ) {
                        inputKey1Button.setVisibility(View.VISIBLE);
                        inputKey1Button.setText("[" + keyLabels[1] + "]");
                    }
                    if( keyLabels[2].length() > 0 ) {
                        inputKey2Button.setVisibility(View.VISIBLE);
                        inputKey2Button.setText("[" + keyLabels[2] + "]");
                    }
                    break;
                case 2:
                    inputBackgroundColor = Color.parseColor("#F1D8F7");
                    inputHint = "Keystroke or line here";
                    break;
            }
            inputEdit0.setBackgroundColor(inputBackgroundColor);
            // The hint ends with the generation, so generation 5 on a line request reads "Input
            // here... [top] g5" in the first field and "Input here... (1) g5" in the second.
            inputEdit0.setHint(inputHint + "... [top] g" + EchoState.interpreter.inputGeneration);
            inputEdit1.setBackgroundColor(inputBackgroundColor);
            inputEdit1.setHint(inputHint + "... (1) g" + EchoState.interpreter.inputGeneration);
            inputWaiting = false;
        } else {
            // Only the two main fields change here; the quick-key buttons keep the visibility they
            // had from the last ready state.
            inputEdit0.setBackgroundColor(Color.parseColor("#29B6F6"));
            inputEdit0.setHint("Input here when ready...");
            inputEdit1.setBackgroundColor(Color.parseColor("#29B6F6"));
            inputEdit1.setHint("Input here when ready...");
            inputWaiting = true;
        }
    }

    protected void setupViews() {
        // The metrics are also copied into DisplayState.displayMetrics, where code outside this
        // activity can read them.
        displayMetrics = getResources().getDisplayMetrics();
        DisplayState.displayMetrics = displayMetrics;
        // From here on glkState and EchoState.interpreter are the same object, so both names reach
        // the same window and input state.
        glkState = EchoState.interpreter;

        // When the layout has a width-measure view, it is made visible and published as
        // UiState.statusView.
        widthMeasureView = (TextView) findViewById(R.id.textViewWidthMeasure0);
        if( widthMeasureView != null ) {
            widthMeasureView.setVisibility(View.VISIBLE);
            UiState.statusView = widthMeasureView;
        }

        inputController = new StoryInputHandler(this, inputEdit0,null,null);
        topStatusView = (TextView) findViewById(R.id.topStatusOutputMessageTextView0);
        // The top status line is shown only in on-screen debug mode; redraw writes its draw number
        // and window count into it.
        if( RenderOptions.onscreenDebug ) {
            topStatusView.setVisibility(View.VISIBLE);
        } else {
            topStatusView.setVisibility(View.GONE);
        }
        errorOutputView = (TextView) findViewById(R.id.bottom_errorOutputMessage_TextView0);
        errorOutputView.setText("");
        errorOutputView.setVisibility(View.GONE);

        // The grid view starts hidden each time and only renderWindows makes it visible, when a
        // top-left grid window is drawn.
        topGlkFixedView = (TextView)findViewById(R.id.output_topGlkFixedWindow0);
        topGlkFixedView.setVisibility(View.GONE);
        AsyncFileLogger.stripPackage("[outTextGrid] setVisible GONE");

        inputEdit0 = (EditText) findViewById(R.id.engineInput0);
        if( inputEdit0 != null) {
            AsyncFileLogger.stripPackage("[inputEdit] top visible");
            inputEdit0.setVisibility(View.VISIBLE);
            // The previous call's watcher goes, so each edit is handled once, by the new controller.
            inputEdit0.removeTextChangedListener( inputWatcher0 );
            inputWatcher0 = inputController.createTextWatcher();
            inputEdit0.addTextChangedListener( inputWatcher0 );
        }
        // The second field is wired like the first. Its old watcher is removed first, so a
        // repeated setupViews never leaves two watchers on it.
        inputEdit1 = (EditText) findViewById(R.id.engineInput1);
        if( inputEdit1 != null) {
            inputEdit1.setVisibility(View.VISIBLE);
            inputEdit1.removeTextChangedListener( inputWatcher1 );
            inputWatcher1 = inputController.createTextWatcher();
            inputEdit1.addTextChangedListener( inputWatcher1 );
        }

        // A do-nothing Editable of length 0, passed with each quick-key press so the controller
        // gets an edit buffer even though no field was typed in. Every edit method returns null
        // and changes nothing.
        final Editable inputNothing = new Editable() {
            @Override
            public Editable replace(int i, int i1, CharSequence charSequence, int i2, int i3) {
                return null;
            }

            @Override
            public Editable replace(int i, int i1, CharSequence charSequence) {
                return null;
            }

            @Override
            public Editable insert(int i, CharSequence charSequence, int i1, int i2) {
                return null;
            }

            @Override
            public Editable insert(int i, CharSequence charSequence) {
                return null;
            }

            @Override
            public Editable delete(int i, int i1) {
                return null;
            }

            @Override
            public Editable append(CharSequence charSequence) {
                return null;
            }

            @Override
            public Editable append(CharSequence charSequence, int i, int i1) {
                return null;
            }

            @Override
            public Editable append(char c) {
                return null;
            }

            @Override
            public void clear() {

            }

            @Override
            public void clearSpans() {

            }

            @Override
            public void setFilters(InputFilter[] inputFilters) {

            }

            @Override
            public InputFilter[] getFilters() {
                return new InputFilter[0];
            }

            @Override
            public void getChars(int i, int i1, char[] chars, int i2) {

            }

            @Override
            public void setSpan(Object o, int i, int i1, int i2) {

            }

            @Override
            public void removeSpan(Object o) {

            }

            @Override
            public <T> T[] getSpans(int i, int i1, Class<T> aClass) {
                return null;
            }

            @Override
            public int getSpanStart(Object o) {
                return 0;
            }

            @Override
            public int getSpanEnd(Object o) {
                return 0;
            }

            @Override
            public int getSpanFlags(Object o) {
                return 0;
            }

            @Override
            public int nextSpanTransition(int i, int i1, Class aClass) {
                return 0;
            }

            @Override
            public int length() {
                return 0;
            }

            @Override
            public char charAt(int i) {
                return 0;
            }

            @Override
            public CharSequence subSequence(int i, int i1) {
                return null;
            }
        };

        // Each click reads keyLabels when it happens, so labels that updateInputEnable changes
        // later take effect without wiring the listener again.
        inputKey0Button = (Button) findViewById(R.id.engineInputKey0);
        inputKey0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputController.handleTextInput(keyLabels[0], inputNothing);
            }
        });
        inputKey1Button = (Button) findViewById(R.id.engineInputKey1);
        inputKey1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncFileLogger.stripPackage("inputKey1 value " + keyLabels[1]);
                inputController.handleTextInput(keyLabels[1], inputNothing);
            }
        });
        inputKey2Button = (Button) findViewById(R.id.engineInputKey2);
        inputKey2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputController.handleTextInput(keyLabels[2], inputNothing);
            }
        });

        // Order matters. The error label and input colours are set first, the main output view is
        // rebuilt next, and only then are windows picked and drawn into that new view.
        showInputError(inputController.errorCode);
        updateInputEnable();
        setupMainOutputView();
        // Setting windowsRevised makes the redraw below run detectWindows again against the
        // freshly built views.
        glkState.windowsRevised = true;
        detectWindows();
        redraw();

        // The transcript label is only considered when lastSoundTime is above 0.
        if( glkState.lastSoundTime > 0L ) {
            ViewGroup specialMessagesLayout = (ViewGroup) findViewById(R.id.output_topStorySpecialMessages);
            // The transcript label is added once and found by its id. Later calls only switch its
            // visibility with hideTranscriptMessage, and it is never added while hideTranscriptMessage is on.
            if( specialMessagesLayout.findViewById(R.id.story_transcript_message) == null ) {
                if( !Preferences.hideTranscriptMessage ) {
                    TextView transcriptLabel = new TextView(this);
                    transcriptLabel.setId(R.id.story_transcript_message);
                    transcriptLabel.setText("Transcript file for this story, input 'sharetranscript'/'sharets' or touch here to share.");
                    transcriptLabel.setTextColor(Color.BLUE);
                    Linkify.addLinks(transcriptLabel, Linkify.ALL);
                    transcriptLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StoryInputHandler.shareTranscript(glkState, StoryTwoWindowsActivity.this);
                        }
                    });
                    specialMessagesLayout.addView(transcriptLabel);
                }
            } else {
                if( Preferences.hideTranscriptMessage ) {
                    specialMessagesLayout.findViewById(R.id.story_transcript_message).setVisibility(View.GONE );
                } else {
                    specialMessagesLayout.findViewById(R.id.story_transcript_message).setVisibility(View.VISIBLE );
                }
            }
        }
    }

    /**
     * Replaces the main output view with a new one. The old one is taken out of its parent first,
     * so the layout never holds two views with the same id.
     */
    private void setupMainOutputView() {
        storyDynamicLayout = (ViewGroup) findViewById(R.id.output_storyDynamic_scrollViewLayout);

        String trace = "";
        // Path A/B: this instance already made a view, so it is removed from whatever parent it
        // has.
        if( mainWindowView != null  ) {
            trace += "A";
            ViewGroup parent = (ViewGroup) mainWindowView.getParent();
            if (parent != null) {
                trace += "B";
                parent.removeView(mainWindowView);
            }
        } else {
            // Path C/D: this instance has no view yet, so a view with the main output id that is
            // already in the layout is removed instead.
            trace += "C";
            if( storyDynamicLayout.findViewById(R.id.story_twowindow_mainoutput) != null) {
                trace += "D";
                View view = storyDynamicLayout.findViewById(R.id.story_twowindow_mainoutput);
                storyDynamicLayout.removeView(view);
            }
        }

        // With pinch resizing on, a ZoomableTextView is used and the action bar is published in
        // UiState; otherwise a plain TextView is used.
        if( NetworkPorts.resizePinchEnabled ) {
            trace += "P";
            mainWindowView = new ZoomableTextView(this);
            UiState.actionBar = getSupportActionBar();
        } else {
            trace += "Q";
            mainWindowView = new TextView(this);
        }
        trace += "R";
        // The fixed id is what the C/D path looks up, and the tag is later replaced with a redraw
        // tag by renderWindows.
        mainWindowView.setId(R.id.story_twowindow_mainoutput);
        mainWindowView.setTag("singleMainWindow");
        // The text size is changed only when textSizeZoomSet is above 0.
        if( NetworkPorts.textSizeZoomSet > 0 ) {
            trace += "S";
            // Example: with textSizeZoom 4, the size is baseTextSize plus 4, passed to setTextSize
            // as scaled pixels.
            mainWindowView.setTextSize(NetworkPorts.textSizeZoom + ZoomableTextView.baseTextSize);
        }
        // The trace letters record the path taken; for example "ABPRS" means an attached old view
        // was replaced by a zoomable view with a custom text size.
        storyDynamicLayout.addView(mainWindowView);
        AsyncFileLogger.stripPackage("[setupStoryOutputTextViews] trace " + trace);
    }

    /**
     * Picks at most one grid and one buffer window from glkState.glkWindows and stores them in
     * windowsToDraw.
     */
    protected void detectWindows() {
        WindowState largestTextWindow = null;
        // With no windows, windowsToDraw is emptied, while hasFullWidthInput and windowCountLabel
        // keep their old values.
        if( glkState.glkWindows.length == 0 ) {
            windowsToDraw = new WindowState[0];
        } else {
            // hasFullWidthInput starts false on each pass over a non-empty list, so it is true
            // only when the chosen grid is one row high.
            hasFullWidthInput = false;
            int largestTextArea = 0;
            WindowState windowGrid = null;
            for( WindowState window : glkState.glkWindows) {
                switch( window.type ) {
                    case 3: // text buffer: the largest one becomes the main output
                        int windowTextArea = window.width * window.height;
                        // The comparison is strict, so the first of two equal-area buffers wins
                        // and a zero-area buffer is never picked. Example: 80x20 gives 1600 and
                        // 40x50 gives 2000, so the 40x50 window is chosen.
                        if( windowTextArea > largestTextArea ) {
                            largestTextWindow = window;
                            largestTextArea = windowTextArea;
                        }
                        break;
                    case 4: // text grid: only one placed at the top left corner is drawn
                        // Both margins must be 0. If several grids sit at the top left, the last
                        // one in the list is kept.
                        if( (window.marginLeft == 0) & (window.marginTop == 0) ) {
                            windowGrid = window;
                            // This flag follows every top-left grid met, so a later top-left grid
                            // that is not one row high leaves true in place.
                            if( window.gridHeight == 1) {
                                hasFullWidthInput = true;
                            }
                        }
                        break;
                }
            }
            if( largestTextWindow != null ) {
                AsyncFileLogger.stripPackage("[detectWindow] windowTextWidestWidth " + largestTextArea + "ss " + largestTextWindow.getSizeLabel() + " " + largestTextWindow.toString());
            }

            // The grid is always put first, matching the draw order in renderWindows.
            if( (windowGrid != null) && (largestTextWindow != null) ) {
                windowsToDraw = new WindowState[2];
                windowsToDraw[0] = windowGrid;
                windowsToDraw[1] = largestTextWindow;
            } else if( windowGrid != null ) {
                windowsToDraw = new WindowState[1];
                windowsToDraw[0] = windowGrid;
            } else if( largestTextWindow != null ) {
                windowsToDraw = new WindowState[1];
                windowsToDraw[0] = largestTextWindow;
            } else {
                windowsToDraw = new WindowState[0];
            }
            // Example: a grid and a buffer chosen from three windows gives " windows 2 of 3",
            // which redraw appends to the debug status line.
            windowCountLabel = " windows " + windowsToDraw.length + " of " + glkState.glkWindows.length;
        }
    }

    /**
     * Clears what the last story drew: the grid text and visibility, any dynamic views and the
     * chosen windows. The main view's text is replaced on the next buffer render.
     */
    public void resetForNewStory() {
        AsyncFileLogger.stripPackage("[redraw][newStory][2WinOut] outputStoryDynamicLayout has " + storyDynamicLayout.getChildCount()
                        + " dynamicViewsAdded " + dynamicViews.size() + " ATTACHED? mainWindowTextView " + ViewCompat.isAttachedToWindow(mainWindowView)
                        + " Parent " + ViewCompat.isAttachedToWindow(storyDynamicLayout) );
        if( topGlkFixedView != null ) {
            if( !ViewCompat.isAttachedToWindow(topGlkFixedView)) {
                AsyncFileLogger.error("[ToFix][FixMe][redraw][newStory] outputTopGlkFixedWindow0 not attached.");
            }
            // Clearing and hiding the grid here keeps an old story's grid off the screen when the
            // new story has no grid.
            topGlkFixedView.setText("");
            topGlkFixedView.setVisibility(View.GONE);
            AsyncFileLogger.stripPackage("[outTextGrid] setVisible GONE resetForNewStory");
        } else {
            AsyncFileLogger.error("[ToFix][FixMe][redraw][newStory] outputTopGlkFixedWindow0 is null.");
        }
        if( !ViewCompat.isAttachedToWindow(mainWindowView) && !attachFailureFlag) {
            AsyncFileLogger.error("[ToFix][FixMe][redraw][newStory] isAttachedToWindow problem, setting attachedToWindowFailureFlag to issue fastRecreate() on next incoming RemGlk Frame.");
        }
        // Dynamic views are removed before the window list is emptied. Both must be cleared so the
        // next detectWindows starts from nothing.
        removeDynamicViews();
        AsyncFileLogger.stripPackage("[redraw][newStory] after removeAllViews outputStoryDynamicLayout has " + storyDynamicLayout.getChildCount() );
        // An empty array means renderWindows draws nothing until windowsRevised makes
        // detectWindows choose again.
        windowsToDraw = new WindowState[0];
    }

    /**
     * Takes each recorded dynamic view out of the layout, skipping null entries, and then empties
     * the list so a view is never removed twice.
     */
    public void removeDynamicViews() {
        for(int index=0; index<dynamicViews.size(); index++) {
            TextView dynamicView = dynamicViews.get(index);
            if( dynamicView != null )
                storyDynamicLayout.removeView(dynamicView);
        }
        dynamicViews.clear();
    }

    /**
     * Synchronized on the activity, so a draw cannot interleave with another redraw or with the
     * frame handler's locked block.
     */
    protected synchronized void redraw() {
        // thisDrawNumber keeps the value from before the increment, so the first draw shows
        // "Redraw 0".
        int thisDrawNumber = redrawCount++;
        // topStatusView is null until setupViews runs, so a redraw from onStart before the first
        // resume does no work apart from the count.
        if( topStatusView != null ) {
            if( RenderOptions.onscreenDebug ) {
                topStatusView.setText("Redraw " + thisDrawNumber);
                topStatusView.append(windowCountLabel);
            }
            // The flag is cleared before the reset, so one pending new story gives exactly one
            // reset.
            if( glkState.newStoryPending ) {
                glkState.newStoryPending = false;
                requestArrangeResetCount++;
                AsyncFileLogger.stripPackage("[redraw][newStory] requestArrangeWindowsResetNewStoryFlag detected on redrawCount " + redrawCount
                        + " glkWindowsAreRevisedCount " + glkRevisedCount + " requestArrangeWindowsResetNewStoryCount " + requestArrangeResetCount);
                resetForNewStory();
            }
            // This runs after the new-story reset, which empties windowsToDraw. If newStoryPending is set
            // without windowsRevised, nothing is drawn until a later redraw sees windowsRevised.
            if( glkState.windowsRevised ) {
                glkState.windowsRevised = false;
                glkRevisedCount++;
                detectWindows();
            }
            // Dynamic views are removed on every draw, so views added by earlier draws never pile
            // up.
            removeDynamicViews();

            renderWindows();
            // An error on screen is shown again with the controller's current code, so a code that
            // went back to 0 hides the label here.
            if( inputErrorShown )
                showInputError( inputController.errorCode );

            // When input was waiting, updateInputEnable runs an extra time before the
            // unconditional call below.
            if( inputWaiting )
                updateInputEnable();
            updateInputEnable();
        }
    }

    /**
     * Draws each chosen window, with buffers going to the main view and grids to the top view. A
     * buffer adds 1 to the count and a grid adds 2, so the total says which kinds were drawn.
     */
    private void renderWindows() {
        int renderedWindowCount = 0;
        for( WindowState window : windowsToDraw) {
            switch (window.type) {
                case 3: // text buffer
                {
                    // Each buffer render starts from empty text, so a frame's chunks replace the
                    // earlier text and are not added to it.
                    TextView toView = mainWindowView;
                    toView.setText("");
                    toView.setTag("R" + redrawCount + "V" + glkRevisedCount);

                    if( DisplayMode.useCustomColors ){
                        // %06X turns the colour into six hex digits, so 0xFFFFFF becomes "#FFFFFF"
                        // for Color.parseColor.
                        String hexColor = String.format("#%06X", window.backgroundColor );
                        if( DebugFlags.backColorTrace ) {
                            AsyncFileLogger.debug("[backColor] just read outBackgroundColor " + hexColor + " " + window.toString() + " tagz: ~setBackgroundColor");
                        }
                        // Only when backgroundColorCode is 7000 is the window's own colour used;
                        // any other code applies the interpreter-wide backgroundColor.
                        if( glkState.backgroundColorCode == 7000 ) {
                            toView.setBackgroundColor(Color.parseColor(hexColor));
                        } else {
                            toView.setBackgroundColor( glkState.backgroundColor );
                        }
                        // The window remembers its view only on the custom-colour path.
                        window.textView = toView;
                    }
                    // Chunks are appended in list order, each rendered with this activity as its
                    // context.
                    for (TextStyledChunk chunk : window.pendingChunks) {
                        toView.append(chunk.render(this));
                    }
                    renderedWindowCount++;

                }
                break;
                case 4: // text grid
                {
                    // The grid always goes to the single top view, so a second grid in
                    // windowsToDraw would overwrite the first.
                    TextView toView = topGlkFixedView;
                    toView.setText("");
                    if( glkState.backgroundColorCode == 7000 ) {
                        toView.setBackgroundColor(Color.parseColor(String.format("#%06X", window.backgroundColor)));
                    } else {
                        toView.setBackgroundColor( glkState.backgroundColor );
                    }
                    // gridHeight is used as the number of grid rows. Rows are joined with "\n"
                    // and no newline follows the last row. A null row still takes its line, so it
                    // shows as blank.
                    for (int row = 0; row < window.gridHeight;row++ ) {
                        if( row > 0 )
                            toView.append("\n");
                        ArrayList<TextStyledChunk> rowChunks = window.chunks[row];
                        if( rowChunks != null ) {
                            int column = 0;
                            for (TextStyledChunk chunk : rowChunks) {
                                // Example: on a one-row grid with three chunks, they are rendered
                                // with columns 1, 2 and 3; other grids render chunks with no
                                // column.
                                if (hasFullWidthInput) {
                                    column++;
                                    toView.append(chunk.render(this, column));
                                } else {
                                    toView.append(chunk.render(this));
                                }
                            }
                        } else {
                            AsyncFileLogger.warn("[render] TextGrid chunksOneLine is null");
                        }
                    }
                    toView.setVisibility( View.VISIBLE);
                    // Adding 2 for a grid lets the switch below tell the cases apart: 1 means only
                    // a buffer, 2 only a grid, 3 both.
                    renderedWindowCount += 2;
                }
                break;
            }
        }
        // With a grid and no buffer (count 2), the main view is blanked so text from an earlier
        // buffer does not stay under the grid.
        switch( renderedWindowCount ) {
            case 2:
                mainWindowView.setText("");
                break;
        }
    }

    /**
     * On first launch this runs before onResume's setupViews, so its redraw does nothing; on later
     * starts the views already exist and it draws.
     */
    @Override
    protected void onStart() {
        AsyncFileLogger.stripPackage("[activityPrep][2WinOut] onStart");
        super.onStart();
        try {
            // The start event carries the intent and root view to other bus subscribers. An
            // exception here or in redraw is only logged.
            EventBus.getDefault().post(new EventActivityStart(getIntent(), rootView));
            redraw();
        } catch(Exception e) {
            AsyncFileLogger.error("Exception in onStart()",e);
        }
    }

    /**
     * Recreates the activity after the given delay by posting on the root view. Without a root
     * view nothing is scheduled and the skip is logged.
     */
    protected void scheduleFastRecreate(long milliseconds) {
        if( rootView != null ) {
            // Posting on the view runs recreate on the main thread once the delay has passed.
            rootView.postDelayed( new Runnable() {
                @Override
                public void run() {
                    AsyncFileLogger.error("fastRecreate()");
                    StoryTwoWindowsActivity.this.recreate();
                }
            }, milliseconds);
        } else {
            AsyncFileLogger.error("rootView0 is null, no fastRecreate() of Activity");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_story_two_window_minimal_release, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu item goes out on the bus with this activity, and the result still comes from
        // the superclass.
        EventBus.getDefault().post(new MenuItemHolder(item, this));
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows or hides the input error. The message labels and the third field are looked up again
     * on each call, so a missing view is skipped instead of throwing.
     */
    public void showInputError(int errorCode) {
        inputMessage0View = (TextView)findViewById(R.id.engineInput0message);
        inputMessage1View = (TextView)findViewById(R.id.engineInput1message);
        inputEdit2 = (EditText)findViewById(R.id.engineInput2);
        // Any non-zero code counts as an error. Example: code 10 at generation 7 shows "Keypress
        // rejected? Wrong key? gen 7".
        if( errorCode != 0 ) {
            inputErrorShown = true;
            String errorMessage;
            // Code 11 also shows timerInterval; any code other than 10 and 11 is shown as a plain
            // "Input error" number.
            switch( errorCode ) {
                default:
                    errorMessage = "Input error: " + errorCode + " gen " + EchoState.interpreter.inputGeneration;
                    break;
                case 10:
                    errorMessage = "Keypress rejected? Wrong key? gen " + EchoState.interpreter.inputGeneration;
                    break;
                case 11:
                    errorMessage = "Keypress rejected? Wrong key? TIMER:" + EchoState.interpreter.timerInterval+" gen " + EchoState.interpreter.inputGeneration;
                    break;
            }
            if( inputMessage0View != null) {
                inputMessage0View.setVisibility(View.VISIBLE);
                inputMessage0View.setText(errorMessage);
            }
            if( inputMessage1View != null) {
                inputMessage1View.setVisibility(View.VISIBLE);
                inputMessage1View.setText(errorMessage);
            }
            if( inputEdit2 != null) {
                inputEdit2.setBackgroundColor(Color.RED);
            }
        } else {
            // Code 0 clears the flag, hides both labels and turns the third field yellow in place
            // of red.
            inputErrorShown = false;
            if( inputMessage0View != null)
                inputMessage0View.setVisibility(View.GONE);
            if( inputMessage1View != null)
                inputMessage1View.setVisibility(View.GONE);
            if( inputEdit2 != null)
                inputEdit2.setBackgroundColor(Color.YELLOW);
        }
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEventMainThread(EngineStateHolder event) {
        AsyncFileLogger.stripPackage("[mainLayout] EventOutputArrange");
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEventMainThread(EngineExitEvent event) {
        // The count goes up even when redraw is skipped, so the every-20th log line counts all
        // deliveries.
        outputTickleCount ++;
        // Redraws happen here only while skipOutputRedraw is off.
        if( !Preferences.skipOutputRedraw ) {
            if( DebugFlags.auditEnabled )
                AsyncFileLogger.stripPackage("[formattedOutput][redraw][redrawAudit] EventOutputTickle outputTickleCalledCount " + outputTickleCount );
            if( StateHolder.runState.state != 2 ) {
                Log.e("MainActivity", "[formattedOutput][redraw] NOTE EventOutputTickle called on Engine not running? callCount " + outputTickleCount + " " + event.toString());
            }
            // Example: deliveries 20, 40 and 60 each write an info log line with the event.
            if( outputTickleCount % 20 == 0 ) {
                Log.i("MainActivity", "[formattedOutput][redraw] EventOutputTickle called count " + outputTickleCount + " " + event.toString());
            }
            redraw();
        }
    }

    /**
     * Run by EventBus on a background thread because of ThreadMode.ASYNC, so it only logs and
     * touches no views.
     */
    @Subscribe( threadMode = ThreadMode.ASYNC )
    public void onEventMainThread(GenerationRecord event) {
        if( DebugFlags.auditEnabled )
            AsyncFileLogger.stripPackage("[formattedOutput][redraw][redrawAudit] EventStoryUpdateFrame outputTickleCalledCount " + outputTickleCount );
        AsyncFileLogger.stripPackage("[playerInput][MP_A] EventStoryUpdateFrame came in, ~PID:" + android.os.Process.myPid() + " event " + event.toString() + " " + Thread.currentThread() );
    }

    /**
     * Handles a new output frame. It draws or records the generation, then acts on
     * attachFailureFlag.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEventMainThread(EventOutputNewFrameTickle event) {
        if( DebugFlags.auditEnabled )
                AsyncFileLogger.stripPackage("[formattedOutput][redraw][redrawAudit] EventOutputNewFrameTickle outputTickleCalledCount " + outputTickleCount
                        + " event: " + event.toString() );
        if( StateHolder.runState.state != 2 ) {
            AsyncFileLogger.error("[formattedOutput][fromEngineToActivity][redraw][MP_A] NOTE EventOutputNewFrameTickle called on Engine not running? " + event.toString());
        }
        // When changed is 2, only the generation is recorded, with no redraw. A pending keystroke
        // request then shows error 11 if timerInterval is set and 10 if it is not.
        switch( event.changed ) {
            case 2:
                AsyncFileLogger.debug("[formattedOutput][fromEngineToActivity][redraw][MP_A] EventOutputNewFrameTickle " + event.toString() + " ~PID:" + android.os.Process.myPid() + " " + Thread.currentThread() );
                // EchoState.lock is taken before redraw's lock on this activity, so
                // generation changes only after the frame is drawn. Code that takes these two
                // locks in the other order can deadlock against this handler.
                synchronized (EchoState.lock) {
                    EchoState.interpreter.generation = event.generation;
                }
                // Only a pending keystroke request (focusedLink 1) shows the rejection message.
                if( EchoState.interpreter.focusedLink == 1 ) {
                    if( EchoState.interpreter.timerInterval != null ) {
                        showInputError(11);
                    } else {
                        showInputError(10);
                    }
                }
                break;
            default:
                // The generation is updated only after redraw returns, while the same lock is
                // still held.
                AsyncFileLogger.debug("[formattedOutput][fromEngineToActivity][redraw][MP_A] EventOutputNewFrameTickle " + event.toString() + " ~PID:" + android.os.Process.myPid() + " " + Thread.currentThread() );
                synchronized (EchoState.lock) { //on UI Thread
                    redraw();
                    EchoState.interpreter.generation = event.generation;
                }
                AsyncFileLogger.debug("[formattedOutput][fromEngineToActivity][redraw][MP_A] DONE WITH EventOutputNewFrameTickle " + event.toString() + " ~PID:" + android.os.Process.myPid() );
        }
        // The flag is cleared before scheduling, so one failure triggers one recreate 16 ms later,
        // whichever frame path ran.
        if( attachFailureFlag ) {
            attachFailureFlag = false;
            AsyncFileLogger.warn("[FixMe][ToFix] attachedToWindowFailureFlag found. doing fastRecreate on generation " + event.generation );
            scheduleFastRecreate(16);
        }
    }

    /**
     * Replaces the interpreter's window array under EchoState.lock so the swap does not overlap
     * the frame handler's locked block.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEventMainThread(WindowList event) {
        AsyncFileLogger.stripPackage("[formattedOutput][fromEngineToActivity][MP_A] EventPushGlkWindowsAcrossProcess came in, copying into BridgeSpot ~PID:" + android.os.Process.myPid() );
        synchronized (EchoState.lock) {
            // Only the array is swapped here; detectWindows picks windows from it on its next run,
            // which happens when windowsRevised is set or setupViews runs.
            EchoState.interpreter.glkWindows = event.windows;
        }
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEventMainThread(EngineEvent event) {
        if( DebugFlags.auditEnabled )
            AsyncFileLogger.stripPackage("[formattedOutput][redraw][redrawAudit] EventEngineRunningStatus outputTickleCalledCount " + outputTickleCount );
        // The overlay at the bottom is updated from the event before redraw and updateInputEnable
        // refresh the output and the input styling.
        OverlayView.updateEngineExitOverlay(findViewById(R.id.verybottom_layoutOverlay0), event);
        redraw();
        updateInputEnable();
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEventMainThread(DesiredValue event) {
        AsyncFileLogger.debug("[inputFocus][keyboardHide] got EventInputFocusSet " + event.toString() );
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEventMainThreadInputRejection(WindowEvent event) {
        AsyncFileLogger.debug("[inputFocus][keyboardHide] got EventInputToEngineRejection " + event.toString() );
        // The event's windowId is passed straight to showInputError as the error code, so a value
        // of 0 hides the error.
        showInputError(event.windowId);
    }

    @Subscribe( threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StoryLoadedEvent event) {
        AsyncFileLogger.stripPackage("[activity][closeActivity][stopApp] EventAppImmediateStop invoking onBackPressed");
        // An IllegalStateException from the back press is logged, and finish still runs, so the
        // activity closes either way.
        try {
            super.onBackPressed();
        } catch( IllegalStateException e ) {
            AsyncFileLogger.warn("[stopApp] EventAppImmediateStop onBackPressed failed, exiting anyway");
        }
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UiHelper event) {
        AsyncFileLogger.stripPackage("[activity][closeActivity][inputFocus][keyboardHide][popupDialog] " +
                "EventCloseStoryRenderActivityReturnToMenu " +
                "EventMenuPickCommon " +
                "EventOpenDialogsCloseAll ");
        // A MenuItemHolder with no menu item and enabled set to true is posted, followed by an
        // EmptyMarker, before the back press.
        MenuItemHolder menuItemHolder = new MenuItemHolder( null, this );
        menuItemHolder.enabled = true;
        EventBus.getDefault().post( menuItemHolder );
        EventBus.getDefault().post( new EmptyMarker() );
        AsyncFileLogger.stripPackage("[activity][closeActivity][inputFocus][keyboardHide][popupDialog] EventCloseStoryRenderActivityReturnToMenu invoking onBackPressed");
        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IntBox event) {
        AsyncFileLogger.error("EventActivityLayoutChange rerender " + event.value);
        // Value 1 redraws, 2 only reapplies the background colour, and any other value turns
        // immersive mode off and reapplies the background.
        switch ( event.value ) {
            case 1:
                redraw();
                break;
            case 2:
                ImmersiveModeHelper.applyBackgroundColor(rootView);
                break;
            default:
                ImmersiveModeHelper.applyImmersiveMode( getWindow(), false );
                ImmersiveModeHelper.applyBackgroundColor(rootView);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SaveEvent preference) {
        AsyncFileLogger.stripPackage("EventUserInterfaceSettingChange " + NetworkPorts.inputBoxes);
        // A settings change rebuilds all views, watchers and the main output view through
        // setupViews.
        setupViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IndexHolder event) {
        AsyncFileLogger.stripPackage("[activityCmd] EventSimpleCommand commandCode " + event.value);

        switch( event.value ) {
            // Values not listed here are only logged.
            case 101:
                OverlayView.hideEngineOverlays( rootView );
                // While this activity is registered, its own UiHelper handler also gets this event
                // and presses back.
                EventBus.getDefault().post( new UiHelper() );
                break;
            case 102:
                OverlayView.hideEngineOverlays( rootView );
                EventBus.getDefault().post( new UiHelper() );

                // The story launch is skipped when no pendingFlags are stored.
                if( EchoState.pendingFlags != null ) {
                    LaunchBroadcasts.launchStory(getApplicationContext(), EchoState.pendingFlags);
                }
                break;
            case 105:
                AsyncFileLogger.warn("[ToFix][FixMe] EventSimpleCommand 105, issuing fastRecreate()");
                scheduleFastRecreate(Preferences.recreateDelayMillis);
                break;
            case 106:
                AsyncFileLogger.warn("[ToFix][FixMe] EventSimpleCommand 106, issuing fastRecreate()");
                // 60 * 15 adds 900 ms to the usual recreate delay.
                scheduleFastRecreate(Preferences.recreateDelayMillis + (60 * 15));
                break;
            case 110:
                redraw();
                break;
        }
    }

    @Subscribe( threadMode = ThreadMode.POSTING )
    public void onEventPostThread(StoryErrorEvent event) {
        AsyncFileLogger.stripPackage("[showDialog] EventFilePrompt on thread " + Thread.currentThread() );
        // POSTING runs this on the poster's thread. The picked path is stored as restoreFilePath.
        StoryRestorePicker storyFilePicker = new StoryRestorePicker();
        // The picker's result is stored as given; this handler itself makes no null check.
        String selectedPath = storyFilePicker.pickRestoreFile(this);
        EchoState.interpreter.restoreFilePath = selectedPath;
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onEventMainThread(StoryClosedEvent event) {
        AsyncFileLogger.stripPackage("[showDialog] EventFileFromEngine on thread " + Thread.currentThread() );
        // Views are rebuilt only when lastSoundTime is above 0, which is also the only case in
        // which setupViews adds or toggles the transcript label.
        if( EchoState.interpreter.lastSoundTime > 0L ) {
            setupViews();
        }
    }
}
