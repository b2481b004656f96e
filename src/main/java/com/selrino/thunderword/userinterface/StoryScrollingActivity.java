/*
 * Shows a running story's output and takes the player's typed and key input, acting as the UI end
 * of an interpreter engine that is driven through EventBus events and shared static state.
 * onCreate checks storage permission and picks a layout from Preferences.layoutMode. Each onResume
 * runs refreshCoreViews, which looks up the views, sets which input fields are visible and builds
 * the window arranger once. It then calls interfaceWithTheEngine, which registers for events, may
 * start the engine service, attaches the input watchers and redraws. Event handlers redraw on
 * engine output and copy generations and window lists into EchoState.interpreter under
 * EchoState.lock; onStop unregisters unless keepEventBusRegistered is set.
 */
package com.selrino.thunderword.userinterface;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Debug;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.selrino.AppGlobals;
import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.apperror.LogViewActivity;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.permission.PermissionHelper;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.dialog.ThunderwordDialogManager;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.NetworkPorts;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.SharedState;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.UiState;
import com.selrino.thunderword.appinfo.AboutThunderwordActivity;
import com.selrino.thunderword.a.AppCommands;
import com.selrino.thunderword.a.Dispatcher;
import com.selrino.thunderword.a.IndexHolder;
import com.selrino.thunderword.a.SettingCommands;
import com.selrino.thunderword.config.BuildFlags;
import com.selrino.thunderword.config.DebugFlags;
import com.selrino.thunderword.config.DisplayState;
import com.selrino.thunderword.config.FeatureFlags;
import com.selrino.thunderword.config.InputOptions;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.config.RenderFlags;
import com.selrino.thunderword.config.RenderOptions;
import com.selrino.thunderword.config.TimerFlags;
import com.selrino.thunderword.config.WindowSizer;
import com.selrino.thunderword.events.SaveEvent;
import com.selrino.thunderword.events.StoryErrorEvent;
import com.selrino.thunderword.events.WindowEvent;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.interpreterengine.EngineEvent;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.windowstate.EngineExitEvent;
import com.selrino.thunderword.windowstate.EngineStateHolder;
import com.selrino.thunderword.windowstate.WindowList;
import com.selrino.thunderword.windowstate.WindowState;
import com.selrino.thunderword.state.GenerationRecord;
import com.selrino.thunderword.state.TimedLabel;
import com.selrino.thunderword.storylaunch.EventActivityStart;
import com.selrino.thunderword.storylaunch.StoryLauncher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity that shows the running story's output and takes player input.
 */
public class StoryScrollingActivity extends AppCompatActivity {

    /**
     * Set by each refreshCoreViews call and shared with DisplayState.displayMetrics.
     * placeMovableInput uses its density to turn dp offsets into pixels, and onWindowFocusChanged
     * passes it to the monospace width measurement.
     */
    protected DisplayMetrics displayMetrics;

    //textviews for messages, output, etc.
    protected TextView widthMeasureTextView;
    /**
     * Hidden by hideStatusText on every refresh, but redrawEngineOutput still writes the output
     * title into it unless skipStatusTextRefresh is set.
     */
    protected TextView statusTextView;
    /**
     * Receives Registry.textOutput.getBuffer() on each redraw unless skipErrorTextRefresh is set.
     */
    protected TextView errorOutputTextView;
    /**
     * Fixed top window view. When topStatusWindowEnabled is set and this view is missing,
     * redrawEngineOutput skips the whole redraw.
     */
    protected TextView topGlkFixedWindowTextView;
    protected TextView engineStateOverlayTextView;

    /**
     * stack of textviews to simulate fixed window arrangement.
     */
    public static final int[] INSIDE_FRAME_TEXT_VIEW_IDS = {
            R.id.insideframe_textview0,
            R.id.insideframe_textview1,
            R.id.insideframe_textview2,
            R.id.insideframe_textview3,
            R.id.insideframe_textview4,
            R.id.insideframe_textview5,
            R.id.insideframe_textview6,
            R.id.insideframe_textview7,
            R.id.insideframe_textview8,
            R.id.insideframe_textview9,
            R.id.insideframe_textview10,
            R.id.insideframe_textview11,
            R.id.insideframe_textview12,

            R.id.insideframe_textview13,
            R.id.insideframe_textview14,
            R.id.insideframe_textview15,
            R.id.insideframe_textview16,
            R.id.insideframe_textview17,
            R.id.insideframe_textview18,
            R.id.insideframe_textview19,
            R.id.insideframe_textview20,
            R.id.insideframe_textview21,
            R.id.insideframe_textview22,
            R.id.insideframe_textview23,
            R.id.insideframe_textview24,
    };

    /**
     * Second set of view IDs handed to the output arranger
     */
    public static final int[] INSIDE_FRAME_TEXT_VIEW_A_IDS = {
            R.id.insideframe_textview0a,
            R.id.insideframe_textview1a,
            R.id.insideframe_textview2a,
            R.id.insideframe_textview3a,
            R.id.insideframe_textview4a,
            R.id.insideframe_textview5a,
            R.id.insideframe_textview6a,
            R.id.insideframe_textview7a,
            R.id.insideframe_textview8a,
            R.id.insideframe_textview9a,
            R.id.insideframe_textview10a,
    };

    /**
     * Gets the full output text directly in single-view mode; otherwise it is one of the views
     * passed to the arranger.
     */
    protected TextView storySingleOutputTextView;

    //EditTexts for user input
    protected EditText engineInputField0;
    /**
     * Shown when bit 1 of NetworkPorts.inputBoxes is set.
     */
    protected EditText engineInputField1;
    /**
     * The movable field: shown when bit 4 of inputBoxes is set, and placed after the main window
     * text by placeMovableInput.
     */
    protected EditText engineInputField2;

    /**
     * viewgroup holding storyActivity views
     */
    protected ViewGroup rootViewGroup;

    /**
     * whether the activity has been started
     */
    protected boolean started = false;

    /**
     * count of output tickle events received
     */
    protected int outputTickleCount = 0;


    /** an object to arrange fixed size Glk windows */
    protected GlkWindowArranger outputArranger;

    /**
     * True only when inputBoxes has its value-4 bit set, that is cases 4 to 7, where field2 is
     * visible. redrawEngineOutput only calls placeMovableInput while this is true.
     */
    protected boolean extraInputShown = false;

    /**
     * whether the width measure view has been set up yet
     */
    protected boolean widthMeasureSet = false;

    /**
     * whether the input fields have their text watchers yet
     */
    protected boolean inputWatchersAdded = false;


    /**
     * Object to help check and request file permission
     */
    protected PermissionHelper fileAccessHelper;


    /** Object to handle story player input to engine */
    protected StoryInputHandler inputHelper;


    /** dialog helper */
    ThunderwordDialogManager dialogHelper = new ThunderwordDialogManager();


    /**
     * Checks file permission and sets up the content view.
     *
     * @param savedInstanceState any previous instance saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Logged before super.onCreate so the trace shows the activity was entered even if the
        // rest fails.
        AsyncFileLogger.logWithCodeLocation("[activityPrep][storyActivity][startActivity] onCreate");

        // Crash-report breadcrumbs are written only when crash reporting is enabled in AppGlobals.
        if (AppGlobals.crashReportingEnabled) FirebaseCrash.log("StoryScrollingActivity onCreate");
        // The superclass must run before setContentView and getResources in the steps below.
        super.onCreate(savedInstanceState);


        // Lifecycle tracing is controlled by a build flag and has no other effect.
        if (BuildFlags.engineLifecycleLogging) {
            AsyncFileLogger.warn("[engineUnload][engineStop][enginePrep][storyActivity][startActivity] onCreate, hope to register EventBus soon");
        }


        // Any exception from the permission check, the layout setup or the icon setup is logged
        // here instead of crashing. The activity then goes on, possibly without a content view,
        // and later lookups by id return null.
        try {
            // Permission is checked before the layout is built. If it is missing, the request
            // result later recreates the activity through onRequestPermissionsResult.
            checkFilePermission();
            setupContentView();

            // The drawable is stored in shared EchoState so other code can use it; it needs bounds
            // before it can be drawn.
            EchoState.icon = getResources().getDrawable(R.drawable.bulb_light);
            // Gives the drawable fixed 64 by 64 pixel bounds, independent of screen density.
            EchoState.icon.setBounds(0, 0, 64, 64);//icon size

        } catch (Exception e) {
            // Only logged; onCreate returns normally after a failure.
            AsyncFileLogger.error("[activityPrep][storyActivity][startActivity] Exception in onCreate", e);

            // Also records the failure in the app's ErrorLog, which LogViewActivity can show from
            // the menu.
            ErrorLog.log(10, "SA", 501, "crash in onCreate()", null, null, null);
        }
    }


    /**
     * Initialize basic view references
     */
    protected void setupContentView() {

        // Layout modes 0 and 1 get the toolbar layout and mode 2 the bar-free layout. Any other
        // value sets no content view and leaves rootViewGroup null, so fastRecreate only logs and
        // does nothing.
        switch (Preferences.layoutMode) {
            case 0:
            case 1:
                // The toolbar layout holds a toolbar and a floating action button.
                setContentView(R.layout.activity_scrolling_with_bar);

                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                // Makes the toolbar the action bar so onCreateOptionsMenu has somewhere to place
                // its items.
                setSupportActionBar(toolbar);

                // Root for this layout; fastRecreate posts its delayed recreate on it and the
                // overlays search under it.
                rootViewGroup = (ViewGroup) findViewById(R.id.activity_main);

                // The button may be missing from the layout, so the listener is attached only when
                // it is found.
                if (fab != null) {
                    //show the top engine input
                    fab.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   // Makes the top input visible even when inputBoxes
                                                   // hides it. The next refreshCoreViews resets its
                                                   // visibility from inputBoxes.
                                                   if (engineInputField0 != null) {
                                                       engineInputField0.setVisibility(View.VISIBLE);
                                                       Snackbar.make(view, "Top input is now visible", Snackbar.LENGTH_LONG)
                                                               .setAction("Action", null).show();
                                                   }
                                               }
                                           }
                    );
                }


                break;

            case 2:
                // In this mode there is no toolbar, so no action bar is set and no options menu
                // items appear unless a bar exists.
                setContentView(R.layout.activity_scrolling_no_bar);
                // The bar-free layout uses a different container as its root view.
                rootViewGroup = (ViewGroup) findViewById(R.id.scrollingHolder);
                break;

        }
    }


    /**
     * Refreshes the core views when the activity resumes.
     */
    @Override
    protected void onResume() {
        // The superclass must be called first, as Android requires.
        super.onResume();

        if (BuildFlags.engineLifecycleLogging) {
            AsyncFileLogger.warn("[engineUnload][engineStop][enginePrep][storyActivity] onResume, NEED TO FIX register EventBus soon");
        }

        // All view wiring happens inside the try, so a failure in one step is logged and the
        // activity stays open, though the later steps of that refresh are skipped.
        try {
            // Rebuilds the view references on every resume. It also calls interfaceWithTheEngine,
            // which registers for events and redraws.
            refreshCoreViews();


        } catch (Exception e) {
            // The message names an older stage name; the exception itself is from
            // refreshCoreViews.
            AsyncFileLogger.error("Exception in onResumeStageTwo()", e);

            ErrorLog.log(10, "SA", 500, "crash in onResumeStageTwo()", null, null, null);
        }

    }


    /**
     * Looks up the core views, sets input field visibility and connects to the engine.
     */
    protected void refreshCoreViews() {
        // Reads the current display size and density on every call and publishes them in
        // DisplayState for other code.
        DisplayState.displayMetrics = getResources().getDisplayMetrics();
        displayMetrics = DisplayState.displayMetrics;

        // Logs height, width and the three density values, e.g. 1920h1080w with density 3.0.
        ErrorLog.log(40, "SA", 100, displayMetrics.heightPixels + "h" + displayMetrics.widthPixels + "w", String.valueOf(displayMetrics.density), String.valueOf(displayMetrics.densityDpi), String.valueOf(displayMetrics.scaledDensity));

        AsyncFileLogger.logWithCodeLocation("[activityPrep][redraw] setting core views storyPlayerInputBox " + NetworkPorts.inputBoxes);


        // The width-measure view is looked up and made visible only on the first refresh of this
        // activity instance; widthMeasureSet then stays true.
        if (!widthMeasureSet) {
            widthMeasureSet = true;
            widthMeasureTextView = (TextView) findViewById(R.id.textViewWidthMeasure0);
            if (widthMeasureTextView != null) {
                // Made visible because a view with GONE visibility is not laid out, so it would
                // have no width to measure.
                widthMeasureTextView.setVisibility(View.VISIBLE);
            }
        }

        // These lookups repeat on every refresh. When refreshCoreViews runs again after the
        // SaveEvent, they find the same views in the current content view.
        storySingleOutputTextView = (TextView) findViewById(R.id.topStorySingleOutputTextview0);
        statusTextView = (TextView) findViewById(R.id.topStatusOutputMessageTextView0);
        errorOutputTextView = (TextView) findViewById(R.id.top_errorOutputMessage_TextView0);

        // The three input fields may each be absent from a layout, so every use below checks for
        // null.
        engineInputField0 = (EditText) findViewById(R.id.engineInput0);
        engineInputField1 = (EditText) findViewById(R.id.engineInput1);
        engineInputField2 = (EditText) findViewById(R.id.engineInput2);

        // The input handler is made once per activity instance and keeps the field references from
        // that first lookup.
        if (inputHelper == null) {
            inputHelper = new StoryInputHandler(this, engineInputField0, engineInputField1, engineInputField2);
        }

        // Reset on every refresh so that only the cases that show engineInputField2 (4 to 7) set
        // it again.
        extraInputShown = false;

        //which of the three input fields are shown
        switch (NetworkPorts.inputBoxes) {

            // inputBoxes works as a bit mask: 1 shows field1, 2 shows field0 and 4 shows field2.
            // For example, 5 = 4 + 1 shows field1 and field2 and hides field0, and 0 hides all
            // three. A value outside 0 to 7 matches no case, so it leaves the visibilities
            // unchanged and extraInputShown false.
            case 0:
                if (engineInputField0 != null) {
                    engineInputField0.setVisibility(View.GONE);
                }
                if (engineInputField1 != null) {
                    engineInputField1.setVisibility(View.GONE);
                }
                if (engineInputField2 != null) {
                    engineInputField2.setVisibility(View.GONE);
                }
                break;

            // Value 1: only the bit for field1 is set.
            case 1:

                if (engineInputField0 != null) {
                    engineInputField0.setVisibility(View.GONE);
                }
                if (engineInputField1 != null) {
                    engineInputField1.setVisibility(View.VISIBLE);
                }
                if (engineInputField2 != null) {
                    engineInputField2.setVisibility(View.GONE);
                }

                break;

            // Value 2: only the bit for field0 (the top input) is set.
            case 2:

                if (engineInputField0 != null) {
                    engineInputField0.setVisibility(View.VISIBLE);
                    AsyncFileLogger.logWithCodeLocation("storyPlayerInputBox 2 TOP visible");
                }
                if (engineInputField1 != null) {
                    engineInputField1.setVisibility(View.GONE);
                }
                if (engineInputField2 != null) {
                    engineInputField2.setVisibility(View.GONE);
                }
                break;

            // Value 3 = 2 + 1: field0 and field1 are shown.
            case 3:

                if (engineInputField0 != null) {
                    engineInputField0.setVisibility(View.VISIBLE);
                }
                if (engineInputField1 != null) {
                    engineInputField1.setVisibility(View.VISIBLE);
                }
                if (engineInputField2 != null) {
                    engineInputField2.setVisibility(View.GONE);
                }
                break;

            // Value 4: only the movable field2 is shown, so extraInputShown turns true and redraws
            // place it.
            case 4:

                if (engineInputField0 != null) {
                    engineInputField0.setVisibility(View.GONE);
                }
                if (engineInputField1 != null) {
                    engineInputField1.setVisibility(View.GONE);
                }
                if (engineInputField2 != null) {
                    engineInputField2.setVisibility(View.VISIBLE);
                }
                extraInputShown = true;

                break;

            // Value 5 = 4 + 1: field1 and the movable field2 are shown.
            case 5:
                if (engineInputField0 != null) {
                    engineInputField0.setVisibility(View.GONE);
                }
                if (engineInputField1 != null) {
                    engineInputField1.setVisibility(View.VISIBLE);
                }
                if (engineInputField2 != null) {
                    engineInputField2.setVisibility(View.VISIBLE);
                }
                extraInputShown = true;
                break;

            // Value 6 = 4 + 2: field0 and the movable field2 are shown.
            case 6:
                if (engineInputField0 != null) {
                    engineInputField0.setVisibility(View.VISIBLE);
                }
                if (engineInputField1 != null) {
                    engineInputField1.setVisibility(View.GONE);
                }
                if (engineInputField2 != null) {
                    engineInputField2.setVisibility(View.VISIBLE);
                }
                extraInputShown = true;
                break;

            // Value 7 = 4 + 2 + 1: all three fields are shown.
            case 7:
                if (engineInputField0 != null) {
                    engineInputField0.setVisibility(View.VISIBLE);
                }
                if (engineInputField1 != null) {
                    engineInputField1.setVisibility(View.VISIBLE);
                }
                if (engineInputField2 != null) {
                    engineInputField2.setVisibility(View.VISIBLE);
                }
                extraInputShown = true;
                break;

        }


        // Fixed top window view. A missing view is only logged here; redrawEngineOutput then
        // checks it again before drawing.
        topGlkFixedWindowTextView = (TextView) findViewById(R.id.output_topGlkFixedWindow0);
        if (topGlkFixedWindowTextView == null) {
            AsyncFileLogger.logError("outputTopGlkFixedWindow0 is null, build appCode 158 had crash on missing");
        }

        // Publishes the width-measure view, not statusTextView, as UiState.statusView for other
        // code to use.
        UiState.statusView = widthMeasureTextView;
        engineStateOverlayTextView = (TextView) findViewById(R.id.insideframe_engineStateOverlay0);


        //links in the top window are tappable unless disabled
        if (NetworkPorts.topStatusWindowEnabled && !BuildFlags.disableTopWindowLinks) {
            if (topGlkFixedWindowTextView != null) {
                topGlkFixedWindowTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        // The top window is hidden on every refresh, whatever the flags; the movement method set
        // above stays on the view.
        AsyncFileLogger.debug("[topGlkWindow] hidden");
        if (topGlkFixedWindowTextView != null) {
            topGlkFixedWindowTextView.setVisibility(View.GONE);
        }


        // The arranger is made once per activity instance, so its arrangeCount and startTime build
        // up across resumes. Later refreshes keep it and only log its counters.
        if (outputArranger == null) {
            if (BuildFlags.engineLifecycleLogging) {
                AsyncFileLogger.warn("[activityPrep][engineUnload][engineStop][enginePrep] creating ArrangeTextViewsForGlkWindows");
            }
            // WindowLayoutPainter is the implementation assigned to the GlkWindowArranger field.
            outputArranger = new WindowLayoutPainter();
            // Passes both id arrays: 25 main text view ids (0 to 24) and 11 extra ids (0a to 10a).
            outputArranger.setViewIds(INSIDE_FRAME_TEXT_VIEW_IDS, INSIDE_FRAME_TEXT_VIEW_A_IDS);
            // The arranger also gets the ids of the frames and cursor views outside and inside the
            // scroll area, which it resolves under the root passed to arrange.
            outputArranger.setContainerIds(
                    R.id.layout_outside_scroll_frame1,
                    R.id.insideframe_outside_scroll_cursorView,
                    R.id.layout_insidescroll_frame0,
                    R.id.insideframe_inside_scroll_cursorView
            );
        } else {
            if (BuildFlags.engineLifecycleLogging) {
                AsyncFileLogger.warn("[activityPrep][engineUnload][engineStop][enginePrep] ALREADY FOUND ArrangeTextViewsForGlkWindows");
            }
            AsyncFileLogger.logError("[activityPrep][redraw][imageView] outputArranger already created, skipping. arrangedFixedSizeWindowCallCount: "+outputArranger.arrangeCount+" constructedWhen "+outputArranger.startTime);
        }

        if (BuildFlags.engineLifecycleLogging) {
            AsyncFileLogger.warn("[activityPrep][engineUnload][engineStop][enginePrep] calling interfaceWithTheEngine(), will register EventBus soon");
        }

        // The status message is hidden on every refresh; only its text keeps being updated.
        hideStatusText();


        // Reapplies the focus wish stored in EchoState.interpreter, so a focus change made while
        // the activity was away takes effect on resume.
        if (inputHelper != null) {
            inputHelper.applyFocusChange(EchoState.interpreter.desiredValue);
        }


        // When a story interruption is pending, the interruption overlay is shown in the bottom
        // overlay layout.
        if (Preferences.storyInterruptionPending) {
            AsyncFileLogger.logError("[StoryChangeM] interruptUserWithInterruptionOfRunningStory");
            // rootViewGroup must be set by setupContentView here; a null root throws, and
            // onResume's catch logs it.
            View view = rootViewGroup.findViewById(R.id.verybottom_layoutOverlay0);
            if (view == null) {
                AsyncFileLogger.logError("[StoryChangeM] interruptUserWithInterruptionOfRunningStory view is NULL, verybottom_layoutOverlay0");
            }
            // The view is passed on even when the lookup found nothing; the null is only logged
            // above.
            OverlayView.showEngineInterruptionOverlay(view);
        }


        //redraws at the end
        interfaceWithTheEngine();
    }


    /**
     * Shows the stored engine status on the overlay
     */
    @Override
    protected void onPostResume() {
        // The superclass must be called first.
        super.onPostResume();
        // Shows the last recorded engine event again after resume; while nothing has been recorded
        // yet, the overlay is left as it is.
        if (EchoState.interpreter.engineEvent != null) {
            OverlayView.updateEngineExitOverlay(findViewById(R.id.verybottom_layoutOverlay0), EchoState.interpreter.engineEvent);
        }
    }


    /**
     * onStart, where we send current Intent over EventBus
     */
    @Override
    protected void onStart() {

        // Both lines only trace the start; the second uses the tag shared with the other
        // preparation logs.
        AsyncFileLogger.logWithCodeLocation("[CodeChangeF] onStart, goes further?");

        AsyncFileLogger.logWithCodeLocation("[activityPrep] onStart");
        super.onStart();
        // started is set before the intent event is posted, so handlers reacting to that event see
        // the activity as started.
        started = true;

        try {
            // On the first start after onCreate, onStart runs before onResume. outputArranger is
            // still null at that point, so the redraw below returns early, and the real first draw
            // comes from refreshCoreViews via interfaceWithTheEngine.
            EventActivityStart event = new EventActivityStart(getIntent(), rootViewGroup);
            // Passes this activity's launch intent and root view to any subscriber that handles
            // EventActivityStart.
            EventBus.getDefault().post(event);
            redrawEngineOutput();
        } catch (Exception e) {

            // Failures while posting or redrawing are only logged, so onStart always returns
            // normally.
            AsyncFileLogger.error("Exception in onStart()", e);

        }
    }



    /**
     * check file access permission, request it if missing
     */
    protected void checkFilePermission() {
        // The helper is kept in a field so the permission request can be made from this activity.
        fileAccessHelper = new PermissionHelper(this);
        // Uses the application context for the check, so the result depends only on what the app
        // has been granted.
        boolean fileAccessGood = PermissionHelper.checkStoragePermission(getApplicationContext());
        if (!fileAccessGood) {
            AsyncFileLogger.warn("[activityPrep][enginePrep][activityPrep] Need file permission");
            // The request is handled asynchronously; its answer arrives in
            // onRequestPermissionsResult.
            fileAccessHelper.requestStoragePermission();
        } else {
            AsyncFileLogger.logWithCodeLocation("[activityPrep][enginePrep][activityPrep] file permission good!");
        }
    }


    /**
     * On permission grant, recreates the activity after a delay
     * @param requestCode intent request code
     * @param permissions array of permissions
     * @param grantResults list of permission validation results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant results are not read; the permission is checked again
        // directly, so any result callback leads to a fresh check.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean fileAccessGood = PermissionHelper.checkStoragePermission(getApplicationContext());

        if (fileAccessGood) {

            AsyncFileLogger.logWithCodeLocation("[enginePrep][activityPrep] file permission granted!");
            // After a grant, the activity is rebuilt after recreateDelayMillis, so onCreate runs
            // again with access in place.
            fastRecreate(Preferences.recreateDelayMillis);
        } else {
            // A denial is only logged; the activity stays, and file access depends on the
            // permission being granted later.
            AsyncFileLogger.warn("[enginePrep][activityPrep] file permission denied!");
        }

    }


    /**
     * hide system UI
     * @param hasFocus whether activity has focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Layout modes 1 and 2 hide the system bars. The call runs on every focus change, whether
        // focus is gained or lost; mode 0 and other values keep the bars.
        switch (Preferences.layoutMode) {
            case 1:
            case 2:
                AsyncFileLogger.logWithCodeLocation("[fullScreen][immersive] hideSystemUI()");
                ImmersiveModeHelper.hideSystemUi(getWindow());
                break;
            default:
                break;
        }

        // Measures the monospace text width on every focus change, using the views and metrics set
        // by refreshCoreViews.
        OverlayView.measureMonospaceTextWidth(widthMeasureTextView, topGlkFixedWindowTextView, displayMetrics);
    }


    /**
     * Handle system back button press
     */
    @Override
    public void onBackPressed() {
        AsyncFileLogger.logWithCodeLocation("[activity][closeActivity][inputFocus][keyboardHide][traceStartActivityA] detected onBackPressed");

        // Records the back press in the app's ErrorLog before any handling.
        ErrorLog.log(40, "AN", 3, "onBackPressed", null, null, null);

        // When backButtonMode is 1, a setting is applied through SettingCommands before the
        // default back handling.
        if (EchoState.interpreter.backButtonMode == 1) {
            SettingCommands.handleSetting(getApplicationContext(), 2000, 1);
        }

        // Always falls through to the default back handling, which closes this activity unless
        // something else consumes it.
        super.onBackPressed();
    }


    /**
     * Recreates the activity after a delay
     * @param time time in ms
     */
    protected void fastRecreate(long time) {
        // The delayed run needs a view to post on; without rootViewGroup nothing is scheduled and
        // the request is only logged.
        if (rootViewGroup != null) {
            // postDelayed runs the Runnable on the UI thread after the given milliseconds, e.g.
            // 500 ms with a delay value of 500.
            rootViewGroup.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AsyncFileLogger.logError("fastRecreate() " + time);
                    // recreate rebuilds this activity, which runs onCreate, onStart and onResume
                    // again with fresh fields.
                    recreate();
                }
            }, time);
        } else {
            AsyncFileLogger.logError("rootView0 is null, no fastRecreate() of Activity");
        }
    }






    /**
     * Hides the status message view.
     */
    @Deprecated
    public void hideStatusText() {
        // Sets the view to GONE rather than INVISIBLE, so it takes no space in the layout.
        if (statusTextView != null) {
            statusTextView.setVisibility(View.GONE);
        }
    }


    /**
     * Redraws the engine output into the views.
     */
    public void redrawEngineOutput() {

        if (!started) {
        }

        // The arranger is created in refreshCoreViews, so a redraw before the first resume refresh
        // (such as the one in onStart) returns here.
        if (outputArranger == null) {
            AsyncFileLogger.warn("[redraw][engineUnload][engineStop][enginePrep] outputArranger object not ready, skip redrawEngineOutput.");
            return;
        }

        // With topStatusWindowEnabled the redraw needs the top fixed window view, so the whole redraw is skipped
        // while it is missing.
        if (NetworkPorts.topStatusWindowEnabled && topGlkFixedWindowTextView == null) {
            AsyncFileLogger.warn("[redraw][engineUnload][engineStop][enginePrep] outputTopGlkFixedWindow0 object not ready, skip redrawEngineOutput.");
            return;
        }


        try {

            // In single-view mode the whole text goes into one TextView and the arranger is not
            // used.
            if (RenderFlags.singleTextViewOutput) {
                storySingleOutputTextView.setText(Registry.textOutput.getText());
            } else {

                AsyncFileLogger.debug("[redraw] calling arrangeTextViewAccordingToSettings arrangedFixedSizeWindowCallCount "+outputArranger.arrangeCount+"");
                FirebaseCrash.log("StoryScrollingActivity arrangeTextView "+outputArranger.arrangeCount+"");
                // The arranger lays out the fixed-size windows, using the single output view, the
                // top fixed window and the root to find its views.
                outputArranger.arrange(
                        storySingleOutputTextView,
                        topGlkFixedWindowTextView,
                        rootViewGroup
                );
                FirebaseCrash.log("StoryScrollingActivity AFTER arrangeTextView "+outputArranger.arrangeCount+"");

                // The movable input is placed only when the arranger has a cached main window view
                // and inputBoxes showed field2 (values 4 to 7).
                if (outputArranger.cachedTextView != null && extraInputShown) {
                    placeMovableInput();
                }

            }


            // The error text is refreshed only while skipErrorTextRefresh is false.
            if (!Preferences.skipErrorTextRefresh) {
                // Both text views must exist when their skip flag is off; a missing view throws
                // and the catch below logs it.
                errorOutputTextView.setText(Registry.textOutput.getBuffer());
            }
            // The status text is refreshed only while skipStatusTextRefresh is false.
            if (!Preferences.skipStatusTextRefresh) {
                statusTextView.setText(Registry.textOutput.getTitle());
            }

            //track the highest app memory use seen
            long memoryInUse = Runtime.getRuntime().totalMemory() + Debug.getNativeHeapAllocatedSize();
            // The peak is kept in SharedState across redraws. Java heap reserved plus native heap
            // allocated is the tracked value, e.g. 30 MB plus 12 MB gives 42 MB, and a later 40 MB
            // total is not logged.
            if (memoryInUse > SharedState.peakMemoryBytes) {
                AsyncFileLogger.logWithCodeLocation("APP_MEMORY new value NHAS " + Debug.getNativeHeapAllocatedSize() + " NHS " + Debug.getNativeHeapSize() + " RT_TM " + Runtime.getRuntime().totalMemory() + " total as tracked " + memoryInUse);
                // Only a new maximum is stored and logged, so the log shows growth, not every
                // redraw.
                SharedState.peakMemoryBytes = memoryInUse;
            }

        } catch (Exception e) {
            // Any exception in drawing is logged and swallowed, so callers such as the EventBus
            // handlers keep running.
            AsyncFileLogger.error("Exception in redrawEngineOutput", e);
        }


    }



    /**
     * Places the movable input field next to the end of the main window text
     */
    protected void placeMovableInput() {

        // The placement runs later on the UI thread, after the current redraw returns, so it can
        // read the arranged view's size and position.
        outputArranger.cachedTextView.post(new Runnable() {
            @Override
            public void run() {

                // Nothing is placed when the layout has no movable input field.
                if (engineInputField2 != null) {

                    // cachedTextView is checked again because the arranger can change it between
                    // posting and running.
                    if (outputArranger.cachedTextView == null) {
                        AsyncFileLogger.logError("[glkWindowEnd] outputArranger.likelyMainWindowTextView is null");
                        return;
                    }

                    try {
                        // The field is made visible again here, in case something else hid it
                        // after refreshCoreViews.
                        engineInputField2.setVisibility(View.VISIBLE);

                        // Gets the cursor rectangle at the end of the main window text; a null
                        // result means no position, and the placement is skipped.
                        Rect bounds = OverlayView.getCursorRect(
                                outputArranger.cachedTextView
                        );
                        if (bounds != null) {
                            AsyncFileLogger.logWithCodeLocation("[glkWindowEnd] " + bounds.toString() + " input2  " + engineInputField2.getX() + "x" + engineInputField2.getY() + "y " + engineInputField2.getLeft() + "L " + engineInputField2.getTop() + " win " + outputArranger.cachedTextView.getX() + "x" + outputArranger.cachedTextView.getY() + "y " + outputArranger.cachedTextView.getBottom() + "bot " + outputArranger.cachedTextView.getTop() + "top " + outputArranger.cachedTextView.getMeasuredWidth() + "mes ");

                            // The cast requires field2 to sit in a FrameLayout; another parent
                            // type throws, and the catch below logs it.
                            FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams) engineInputField2.getLayoutParams();
                            // left, top, right, bottom
                            lparams.setMargins(
                                    (int) (bounds.right + displayMetrics.density * 10),
                                    (int) (outputArranger.cachedTextView.getBottom() - displayMetrics.density * 28),
                                    0,
                                    0
                            );

                            // Setting the params again makes the field lay out at the new margins.
                            engineInputField2.setLayoutParams(lparams);
                        } else {
                            AsyncFileLogger.warn("[glkWindowEnd] likelyMainWindowTextView Rect came out null");
                        }

                    } catch (Exception e) {
                        // Placement errors are only logged; the field stays where it was.
                        AsyncFileLogger.error("Exception placing movable engineInput", e);
                    }

                }
            }
        });

    }


    /**
     * Registers with EventBus, starts the engine service if needed, hooks up input listeners and redraws.
     */
    public void interfaceWithTheEngine() {
        try {

            // Registers only when not already registered, since EventBus throws on a second
            // register call for the same subscriber. Repeated resumes therefore register once.
            if (!EventBus.getDefault().isRegistered(this)) {
                // In multi-process mode nothing is registered here; only a log line is written.
                if (BuildFlags.multiProcess) {
                    AsyncFileLogger.logWithCodeLocation("[activityPrep][redraw] EventBus (hermeseventbus multi-process) registered");
                } else {
                    // After this call, the @Subscribe methods below receive events until onStop
                    // unregisters.
                    EventBus.getDefault().register(this);
                    AsyncFileLogger.logWithCodeLocation("[activityPrep][redraw] EventBus (single-process) registered {EventOutputNewFrameTickle / EventInputToEngineRejection}");
                }
            }

            // The engine service is started only when PathConfig.scanMedia is set.
            if (PathConfig.scanMedia) {

                // Checks first so that a running service is not asked to start again; the log
                // records the calling process and thread.
                boolean serviceRunning = InterpreterEngineService.isRunning(getApplicationContext());
                if (!serviceRunning) {
                    // The second argument names the caller for the service's records.
                    InterpreterEngineService.requestStart(getApplicationContext(), "StoryScrollingActivity interfaceWithTheEngine");
                } else {
                    AsyncFileLogger.logWithCodeLocation("[enginePrep][startService] SKIPPING startService, already found running, from ~PID:" + android.os.Process.myPid() + " " + Thread.currentThread());
                }
            }

            /*
             User input handling
             */
            if (AppGlobals.crashReportingEnabled) FirebaseCrash.log("StoryScrollingActivity addTextChanged");
            // The watchers are added once per activity instance: the fields stay the same views,
            // and a second watcher would handle each edit again.
            if (!inputWatchersAdded) {
                // The flag is set before adding, so an exception partway through does not lead to
                // a second round of watchers on a later call.
                inputWatchersAdded = true;
                if (engineInputField0 != null) {
                    // Each field gets its own watcher from createTextWatcher, so edits are
                    // reported per field.
                    engineInputField0.addTextChangedListener(inputHelper.createTextWatcher());
                }
                if (engineInputField1 != null) {
                    engineInputField1.addTextChangedListener(inputHelper.createTextWatcher());
                }
                if (engineInputField2 != null) {
                    engineInputField2.addTextChangedListener(inputHelper.createTextWatcher());
                }
            }
            if (AppGlobals.crashReportingEnabled) FirebaseCrash.log("StoryScrollingActivity addTextChanged after");

        } catch (Exception e) {
            // Errors in registration, service start or watcher setup are logged, and the redraw
            // below still runs.
            AsyncFileLogger.error("Exception in interfaceWithTheEngine", e);
        }
        // Redraws at the end of every call, so a resume or setting change shows the current output
        // at once.
        redrawEngineOutput();


    }


    /**
     * On stop, unregistering EventBus
     */
    @Override
    protected void onStop() {
        // The superclass must be called first.
        super.onStop();

        // Unless keepEventBusRegistered is set, the activity stops receiving engine events while
        // stopped; the next resume registers again and redraws to catch up.
        if (!BuildFlags.keepEventBusRegistered) {

            if (BuildFlags.multiProcess) {
                AsyncFileLogger.logWithCodeLocation("[activityPrep][redraw] onStop() EventBus (hermeseventbus multi-process) unregister");
            } else {
                // Unregisters only when registered, matching the guarded registration in
                // interfaceWithTheEngine.
                if (EventBus.getDefault().isRegistered(this)) {
                    AsyncFileLogger.logWithCodeLocation("[activityPrep][redraw] onStop() EventBus (single-process) unregister {EventOutputNewFrameTickle / EventInputToEngineRejection}");
                    EventBus.getDefault().unregister(this);
                }
            }

        }
    }


    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false here means no options menu is shown.
        if (FeatureFlags.hideOptionsMenu) {
            return false;
        }

        // Adds the release menu's items to the action bar, when one is present.
        getMenuInflater().inflate(R.menu.menu_scrolling_release, menu);


        return true;
    }


    /**
     * Handles the menu choices.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each branch below handles one menu item. Branches that reach the end return true to mark
        // the item as handled.
        int id = item.getItemId();

        // Settings is consumed here with no action.
        if (id == R.id.action_settings) {
            return true;
        } else if (id == R.id.action_dialog0) {
            // Opens the control panel dialog from the dialog helper made with this activity.
            dialogHelper.showControlPanelDialog(this);
        } else if (id == R.id.action_refresh) {
            redrawEngineOutput();
        } else if (id == R.id.action_auditdraw0) {
            // Arranges the windows and then logs the arranger's window state and container views;
            // nothing happens before the arranger exists.
            if (outputArranger != null) {
                outputArranger.arrange(
                        storySingleOutputTextView,
                        topGlkFixedWindowTextView,
                        rootViewGroup
                );
                outputArranger.logWindowState();
                outputArranger.logContainerViews();
            }
        } else if (id == R.id.action_auditdraw1) {
            if (outputArranger != null) {
                // Runs the arranger's visibility check.
                outputArranger.checkVisibility();
            }


        } else if (id == R.id.action_recreate) {
            // Rebuilds the activity after the configured delay.
            fastRecreate(Preferences.recreateDelayMillis);
        } else if (id == R.id.action_pick_activity) {
            // Shows the activity picker overlay and, unlike the other branches, returns the
            // superclass result.
            PickActivityOverlay.showPickActivityOverlay(findViewById(R.id.verybottom_layoutOverlay0), this);
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.action_imageclear0) {
            // Posts command 100 with no payload through Dispatcher.
            Dispatcher.dispatch(100, null);

        } else if (id == R.id.action_start_service0) {
            // Asks the engine service to start without first checking whether it already runs,
            // unlike interfaceWithTheEngine.
            InterpreterEngineService.requestStart(getApplicationContext(), "StoryScrollingActivity menu choice");

        } else if (id == R.id.action_engine_test0) {
            // The native engine exists only in the process that holds it, so a null here is logged
            // rather than used.
            if (EngineState.nativeEngine != null) {
                Log.i("StdInOutWorker", "menu before printfTest");
                // Logs the printfTest return value under the worker's log tag.
                Log.i("StdInOutWorker", "menu after printfTest, returned: " + EngineState.nativeEngine.printfTest());
            } else {
                AsyncFileLogger.logError("BridgeSpot.nativeInterpreterEngineHolder is null - unable to printfTest, perhaps wrong process.");
            }

        } else if (id == R.id.action_prep_engine0) {
            // Starts the engine interface's standard I/O threads when an interface is present.
            if (EngineState.engineInterface != null) {
                EngineState.engineInterface.startStdIoThreads();
            }

        } else if (id == R.id.action_launch0) {
            // These three items each post a different kind of engine launch through StoryLauncher.
            StoryLauncher.postStartIntegratedEngine();
        } else if (id == R.id.action_link_engine0) {
            StoryLauncher.postLaunchDynamicEngine();

        } else if (id == R.id.action_link_engine1) {
            StoryLauncher.postLaunchEngine();
        } else if (id == R.id.action_remglk_init0) {

            // Sends the engine interface's init payload; a null interface is logged instead.
            if (EngineState.engineInterface != null) {
                EngineState.engineInterface.sendInitPayload();
            } else {
                AsyncFileLogger.logError("BridgeSpot.stdPutter is null - unable to sendRemGlkInitJSON, perhaps wrong process.");
            }

        } else if (id == R.id.action_play_move0) {
            // Posts a fixed move as player input, tagged with the generation of the latest input
            // record.
            if (inputHelper != null) {
                EventBus.getDefault().post(new TimedLabel("go northwest\n", inputHelper.latestInputState.generation));
            }

        } else if (id == R.id.action_change_datafile0) {
            // Each selection raises autoStartFilePick by one.
            PathConfig.autoStartFilePick = PathConfig.autoStartFilePick + 1;

        } else if (id == R.id.action_changesize0) {

            //cycles through render configs 0 to 6
            int proposedSize = EchoState.interpreter.screenMode + 1;
            // Cycles the layout preset from screenMode. For example, 3 becomes 4, and 6 becomes 7,
            // which wraps to 0.
            if (proposedSize > 6) {
                proposedSize = 0;
            }
            WindowSizer.applyLayoutPreset(proposedSize);

            // The toast shows the preset number that was applied.
            Toast.makeText(this, "setRenderConfig "+proposedSize, Toast.LENGTH_LONG).show();

        } else if (id == R.id.action_change_datafile1) {

            // Sets fixed auto-start values with link following on, then shuts down the native
            // engine when one exists.
            PathConfig.autoStartFilePick = 92;
            PathConfig.autoStartEngineCode = 1;
            PathConfig.followLinks = true;
            if (EngineState.nativeEngine != null) {
                EngineState.nativeEngine.shutdownEngine();
            }

        } else if (id == R.id.action_change_datafile2) {

            // Same as the previous item, but with a different file pick value.
            PathConfig.autoStartFilePick = 56;
            PathConfig.autoStartEngineCode = 1;
            PathConfig.followLinks = true;
            if (EngineState.nativeEngine != null) {
                EngineState.nativeEngine.shutdownEngine();
            }

        } else if (id == R.id.action_stop_glktimers0) {
            //toggle timers
            TimerFlags.timersStopped = !TimerFlags.timersStopped;

        } else if (id == R.id.action_fkip_key_generation0) {
            // Toggles tap-to-advance in the shared input options.
            InputOptions.tapToAdvance = !InputOptions.tapToAdvance;

        } else if (id == R.id.action_abort_engine0) {
            if (EngineState.nativeEngine != null) {
                // Shuts down the native engine only when one is present in this process.
                EngineState.nativeEngine.shutdownEngine();
            }

        } else if (id == R.id.action_stop_service) {
            // Asks the engine service to stop.
            InterpreterEngineService.requestStoppage(getApplicationContext());
        } else if (id == R.id.action_kill_app) {
            // Runs app command 10 through AppCommands.
            AppCommands.handleCommand(getApplicationContext(), 10);
        } else {
            // The remaining ids are handled in a switch. The log and about screens return at once,
            // and unknown ids go to the superclass.
            switch (item.getItemId()) {

                case R.id.action_AppErrorLog:
                    // Opens the app error log viewer as a separate activity.
                    startActivity(new Intent(this, LogViewActivity.class));
                    AsyncFileLogger.logWithCodeLocation("[startActivity] startActivity apperror.LogViewActivity");
                    return true;
                case R.id.action_aboutApp:
                    startActivity(new Intent(this, AboutThunderwordActivity.class));
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        // Reached by every handled branch that does not return earlier.
        return true;
    }


    /**
     * key down, back key goes to the superclass, other keys are offered to the overlay first
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keystroke tracing depends on a debug flag only.
        if (DebugFlags.keystrokeLogging) {
            AsyncFileLogger.debug("[dataToEngine][keystroke] onKeyDown");
        }

        // Back is never offered to the overlay; it is recorded and handed to the superclass's
        // default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ErrorLog.log(40, "AN", 2, "KeyEvent.KEYCODE_BACK", null, null, null);
            // When on-screen debugging is on, a toast confirms the back press.
            if (RenderOptions.onscreenDebug) {
                Toast.makeText(this, "Back button pressed (OKD)", Toast.LENGTH_SHORT).show();
            }

            return super.onKeyDown(keyCode, event);
        }


        // The overlay sees every other key first; a true result consumes it.
        if (OverlayView.onKeyDown(keyCode, event)) {
            return true;
        }


        // Keys the overlay does not take get the default handling.
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Passes key events to the input helper, except back and unmapped key codes.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (DebugFlags.keystrokeLogging) {

            AsyncFileLogger.debug("[dataToEngine][keystroke] dispatchKeyEvent");
        }

        // Back skips the input helper so that onKeyDown and onBackPressed can handle it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return super.dispatchKeyEvent(event);
        }


        int keyCode = event.getKeyCode();

        // The input helper is used only for key codes that have an entry in OverlayView.keyNames.
        // If the array holds N names, code N or higher is logged and passed to the default
        // dispatch.
        if (keyCode >= OverlayView.keyNames.length) {

            // The ErrorLog.log return value is added to the warning line so the two records can be
            // matched.
            AsyncFileLogger.warn("[keystroke] keyCode out of array range " + keyCode + " ERRLOG_" + ErrorLog.log(10, "SA", 1, "keystroke", String.valueOf(keyCode), null, null));

            return super.dispatchKeyEvent(event);
        } else {
            // The helper gets the key first; when it returns false, the event goes on to normal
            // dispatch, such as the focused EditText.
            if (!inputHelper.handleKeyEvent(event)) {
                return super.dispatchKeyEvent(event);
            }
        }

        // The helper consumed the key, so the rest of the view tree never sees it.
        return true;
    }



/*
    EventBus callbacks below
*/

    /**
     * on EventUserInterfaceSettingChange, refresh the core views
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SaveEvent event) {
        // A SaveEvent triggers a full refresh of the core views, so changes to inputBoxes or the
        // top window flag take effect at once.
        AsyncFileLogger.logWithCodeLocation("EventUserInterfaceSettingChange " + NetworkPorts.inputBoxes +
                " storyActivityTopGlkFixedWindowEnabled " + NetworkPorts.topStatusWindowEnabled);
        // The refresh also calls interfaceWithTheEngine, which redraws.
        refreshCoreViews();
    }


    /**
     * on EventOutputArrange, hide the status text
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EngineStateHolder event) {
        // An EngineStateHolder event only hides the status message; it does not redraw.
        AsyncFileLogger.logWithCodeLocation("[mainLayout] EventOutputArrange");
        hideStatusText();
    }



    /**
     * on EventOutputTickle, count and redraw
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EngineExitEvent event) {

        // The count goes up even when skipOutputRedraw is set and the redraw is skipped.
        outputTickleCount += 1;
        // The counter above counts every event, while the redraw is skipped whenever
        // skipOutputRedraw is set.
        if (!Preferences.skipOutputRedraw) {
            if (DebugFlags.redrawAuditLogging) {
                AsyncFileLogger.logWithCodeLocation("[formattedOutput][redraw][redrawAudit] EventOutputTickle outputTickleCalledCount " + outputTickleCount);
            }
            // A run state other than 2 is logged as an error, but the redraw still happens.
            if (StateHolder.runState.state != 2) {
                Log.e("MainActivity", "[formattedOutput][redraw] NOTE EventOutputTickle called on Engine not running? callCount " + outputTickleCount + " " + event.toString());
            }
            // Only every 20th event is logged at info level, e.g. counts 20, 40 and 60.
            if (outputTickleCount%20==0) {
                Log.i("MainActivity", "[formattedOutput][redraw] EventOutputTickle called count " + outputTickleCount + " " + event.toString());
            }
            redrawEngineOutput();
        }
    }



    /**
     * On EventStoryUpdateFrame, copy the frame into the input helper
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventMainThread(GenerationRecord event) {
        // ThreadMode.ASYNC delivers this on a background thread, whatever the method name says, so
        // it touches no views and only stores values on the input helper.
        if (DebugFlags.redrawAuditLogging) {
            AsyncFileLogger.logWithCodeLocation("[formattedOutput][redraw][redrawAudit] EventStoryUpdateFrame outputTickleCalledCount " + outputTickleCount);
        }

        AsyncFileLogger.logWithCodeLocation("[playerInput][MP_A] EventStoryUpdateFrame came in, ~PID:" + android.os.Process.myPid() + " event " + event.generation + " " + Thread.currentThread());
        if (inputHelper != null) {
            // The stored record supplies the generation used by the test move in the menu and by
            // the input rejection log.
            inputHelper.latestInputState = event;
            // The record's status becomes the helper's input mode.
            inputHelper.inputMode = event.status;
        }
    }


    /**
     * on EventOutputNewFrameTickle, record the frame generation and redraw unless the change is of type 2
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WindowState event) {

        if (DebugFlags.redrawAuditLogging) {
            AsyncFileLogger.logWithCodeLocation("[formattedOutput][redraw][redrawAudit] EventOutputNewFrameTickle outputTickleCalledCount " + outputTickleCount + " event: " + event.toString());
        }
        // A run state other than 2 is only logged; the event is still handled.
        if (StateHolder.runState.state != 2) {
            AsyncFileLogger.logError("[formattedOutput][fromEngineToActivity][redraw][MP_A] NOTE EventOutputNewFrameTickle called on Engine not running? " + event.toString());
        }


        // A change of type 2 only records the new generation. Any other value redraws first and
        // then records it, so the stored generation moves on only after the redraw has finished.
        switch (event.changed) {
            case 2:
                AsyncFileLogger.debug("[formattedOutput][fromEngineToActivity][redraw][MP_A] EventOutputNewFrameTickle " + event.toString() + " ~PID:" + android.os.Process.myPid() + " " + Thread.currentThread());
                // The lock is the same one the window list handler uses, so generation updates and
                // window list swaps never overlap.
                synchronized (EchoState.lock) {
                    EchoState.interpreter.generation = event.generation;
                }
                break;
            default:
                AsyncFileLogger.debug("[formattedOutput][fromEngineToActivity][redraw][MP_A] EventOutputNewFrameTickle " + event.toString() + " ~PID:" + android.os.Process.myPid() + " " + Thread.currentThread());
                synchronized (EchoState.lock) {
                    // The redraw runs while the lock is held, so other code taking EchoState.lock
                    // waits until drawing has finished.
                    redrawEngineOutput();
                    EchoState.interpreter.generation = event.generation;
                }
                AsyncFileLogger.debug("[formattedOutput][fromEngineToActivity][redraw][MP_A] DONE WITH EventOutputNewFrameTickle " + event.toString() + " ~PID:" + android.os.Process.myPid());
                break;
        }
    }


    /**
     * on EventPushGlkWindowsAcrossProcess, copy the windows into shared state
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WindowList event) {

        AsyncFileLogger.logWithCodeLocation("[formattedOutput][fromEngineToActivity][MP_A] EventPushGlkWindowsAcrossProcess came in, copying into BridgeSpot ~PID:" + android.os.Process.myPid());
        // The window list is replaced by reference under the lock; the next redraw uses it.
        synchronized (EchoState.lock) {
            EchoState.interpreter.glkWindows = event.windows;
        }
    }



    /**
     * EventEngineRunningStatus to draw state of engine.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EngineEvent event) {
        if (DebugFlags.redrawAuditLogging) {
            AsyncFileLogger.logWithCodeLocation("[formattedOutput][redraw][redrawAudit] EventEngineRunningStatus outputTickleCalledCount " + outputTickleCount);
        }
        // Updates the bottom overlay with the engine's state and then redraws the output.
        OverlayView.updateEngineExitOverlay(findViewById(R.id.verybottom_layoutOverlay0), event);
        redrawEngineOutput();
    }


    /**
     * On EventInputFocusSet, pass the focus change to the input helper
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DesiredValue event) {
        // The focus wish from the event is passed on unchanged; with no helper yet, it is dropped.
        AsyncFileLogger.debug("[inputFocus][keyboardHide] got EventInputFocusSet " + event.toString());
        if (inputHelper != null) {
            inputHelper.applyFocusChange(event.desiredValue);
        }

    }


    /**
     * On EventInputToEngineRejection, log it and show the error under the input fields
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThreadInputRejection(WindowEvent event) {

        // EventBus matches subscribers by parameter type, so the different method name does not
        // change delivery.
        AsyncFileLogger.warn("[inputFocus][keyboardHide] got EventInputToEngineRejection " + event.toString());
        if (inputHelper != null) {
            // Records the rejected window id with the latest generation and input mode; without a
            // helper, a marker takes their place.
            ErrorLog.log(10, "PI", 1, "player_input", String.valueOf(event.windowId), String.valueOf(inputHelper.latestInputState.generation), String.valueOf(inputHelper.inputMode));
        } else {
            ErrorLog.log(10, "PI", 2, "player_input", String.valueOf(event.windowId), "helper_null", null);
        }

        // The message is shown under both the field0 and field1 inputs, whichever window was
        // rejected, and nothing here hides it again.
        TextView engine0msgView = (TextView) findViewById(R.id.engineInput0message);
        if (engine0msgView != null) {
            engine0msgView.setVisibility(View.VISIBLE);
            engine0msgView.setText("Input error: "+event.windowId);
        }
        TextView engine1msgView = (TextView) findViewById(R.id.engineInput1message);
        if (engine1msgView != null) {
            engine1msgView.setVisibility(View.VISIBLE);
            engine1msgView.setText("Input error: "+event.windowId);
        }
    }


    /**
     * On EventCloseStoryRenderActivityReturnToMenu, go back
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UiHelper event) {

        // Calls the superclass directly, bypassing this class's onBackPressed, so the
        // backButtonMode setting is not applied on this path.
        AsyncFileLogger.logWithCodeLocation("[activity][closeActivity][inputFocus][keyboardHide] EventCloseStoryRenderActivityReturnToMenu invoking onBackPressed");
        ErrorLog.log(40, "AN", 1, "EventCloseStoryRenderActivityReturnToMenu", null, null, null);

        super.onBackPressed();
    }



    /**
     * Handles simple command codes. 101 hides the engine overlays and posts a UiHelper event,
     * which the handler above turns into a back press. 102 hides the overlays and posts an engine
     * launch. 105 recreates after recreateDelayMillis, and 106 after 900 ms more, e.g. 1000 ms
     * when the delay is 100. Other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IndexHolder commandEvent) {

        AsyncFileLogger.logWithCodeLocation("[activityCmd] EventSimpleCommand commandCode " + commandEvent.value);

        switch (commandEvent.value) {
            case 101:
                OverlayView.hideEngineOverlays(rootViewGroup);
                EventBus.getDefault().post(new UiHelper());
                break;

            case 102:
                OverlayView.hideEngineOverlays(rootViewGroup);
                StoryLauncher.postLaunchEngine();
                break;

            case 105:
                fastRecreate(Preferences.recreateDelayMillis);
                break;

            case 106:
                fastRecreate(Preferences.recreateDelayMillis + 900L);
                break;

            default:

                break;
        }


    }

    /**
     * Picks a restore file and stores its path.
     *
     * @param error story load error
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEventMainThread(StoryErrorEvent error) {

        // ThreadMode.POSTING runs this on whatever thread posted the error event; the picker gets
        // this activity, and the returned path is stored in shared interpreter state for later
        // use.
        String restoreFilePath = new StoryRestorePicker().pickRestoreFile(this);
        EchoState.interpreter.restoreFilePath = restoreFilePath;
    }



}
