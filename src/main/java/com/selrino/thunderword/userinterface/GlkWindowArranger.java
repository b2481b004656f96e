/*
 * Turns the interpreter's array of Glk window states into sized and positioned Android views on
 * each redraw, then fills them with each window's text and images. arrange is the entry point and
 * hands off to redrawWindows, which consumes the newStoryPending, windowsRevised and
 * purgeImagesPending flags on EchoState.interpreter. It then picks a frame with selectContainer
 * and visits each window in order: fetch or create its view, attach images, lay it out when
 * needsRelayout is set, place the cursor, append text and check for a status-bar candidate. The
 * methods share state through instance fields: scrollContainer, viewIds, the scale factors,
 * topOffset and needsRelayout all carry values from one step to the next within a pass.
 * setContainerIds and setViewIds must run before arrange, because selectContainer and the view
 * lookups read the ids they store.
 */
package com.selrino.thunderword.userinterface;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.selrino.AppGlobals;
import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.apphelpersa.views.ViewFinder;
import com.selrino.bitmap.BitmapUtils;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.NetworkPorts;
import com.selrino.thunderword.config.DebugFlags;
import com.selrino.thunderword.config.DisplayMode;
import com.selrino.thunderword.config.DisplayState;
import com.selrino.thunderword.config.FeatureFlags;
import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.config.RenderOptions;
import com.selrino.thunderword.image.ImagePaths;
import com.selrino.thunderword.window.GlkWindow;
import com.selrino.thunderword.window.TextStyledChunk;
import com.selrino.thunderword.window.WindowBase;
import com.selrino.thunderword.window.WindowState;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds and positions one Android view per entry in EchoState.interpreter.glkWindows on each redraw.
 * Views are cached by window id and reused until the window count or the story changes. pathLog
 * gathers a trail of short markers for the log lines.
 */
public class GlkWindowArranger {
    // fallback view id source for devices without View.generateViewId()
    public static AtomicInteger nextViewId = new AtomicInteger(1000);

    /**
     * Cleared at the start of every redrawWindows pass; the inline and above-scroll paths write
     * all window text into it.
     */
    protected TextView mainTextView;
    /**
     * Receives the mirrored status window from checkStatusWindow. handleWindowCountChange also
     * hides it whenever windowsRevised is set, so it must be non-null by then.
     */
    protected TextView statusTextView;
    /**
     * Root view that is searched by id for the two frames, the two cursor views and the pre-built
     * window views.
     */
    protected ViewGroup container;

    /**
     * Stored by setContainerIds. selectContainer uses the outside pair when DisplayMode.mode is
     * 100 or more, and the inside pair otherwise.
     */
    protected int outsideFrameId;
    protected int outsideCursorId;
    protected int insideFrameId;
    protected int insideCursorId;

    /**
     * Holds 2 only until the first arrange call replaces it with
     * DisplayState.displayMetrics.density.
     */
    protected float density = 2f;
    // extra window size, in Glk units, added on each axis by WindowLayoutPainter
    protected int borderSize = 2;
    /**
     * Pixels per Glk unit on each axis, set by layoutWindow. layoutImages reads them for image
     * margins, so they always hold the values of the window laid out most recently.
     */
    protected float scaleX;
    protected float scaleY;

    /**
     * Construction time in milliseconds, used only in log lines.
     */
    public long startTime = 0;

    /**
     * Two caches of the same views: one keyed by the window's win value, one by its rock value.
     * Only the win-keyed map is read back to decide whether a view already exists. Both are
     * emptied together when the window count changes.
     */
    protected SparseArray<TextView> viewsByWindowId = new SparseArray<>();
    protected SparseArray<TextView> viewsByWindowTag = new SparseArray<>();
    /**
     * Pixel size of the most recently laid-out window, computed in layoutWindow; layoutImages only
     * logs it.
     */
    protected int pixelWidth;
    protected int pixelHeight;

    /**
     * Vertical pixel shift added to every window, image and cursor top margin. redrawWindows sets
     * it to 90 × density in mode 102 and to 0 in every other mode.
     */
    protected int topOffset;
    /**
     * Number of views created since the caches were last cleared. handleWindowCountChange resets
     * it to 0.
     */
    protected int createdViewCount = 0;
    /**
     * Window count seen on the previous pass. The value -1 never equals a real array length, so
     * the next handleWindowCountChange always treats it as a change and clears the caches. A new
     * story sets it back to -1 for that reason.
     */
    protected int lastWindowCount = -1;
    /**
     * The array selectContainer picked, indexed by window index. The lookups in
     * getOrCreateWindowView expect one entry for every window index they are given.
     */
    protected int[] viewIds;
    /**
     * Count of redrawWindows passes since construction, or since a new story reset it to 0.
     */
    public int arrangeCount = 0;

    /**
     * Empty arrays by default, so selectContainer has a non-null array to assign even before
     * setViewIds runs.
     */
    protected int[] insideViewIds = new int[0];
    protected int[] outsideViewIds = new int[0];

    /**
     * The frame selectContainer chose. redrawWindows sets it to null early in each pass, so any
     * use before selectContainer runs again has no frame.
     */
    protected FrameLayout scrollContainer;
    /**
     * Breadcrumb trail of short markers. It is reset at the start of each pass and again for each
     * window index, so each log line shows one window's path.
     */
    protected String pathLog = "";
    /**
     * Becomes true once any view is cached or any type 5 window is seen, and is never reset here.
     * attachImages does nothing until it is true.
     */
    protected boolean hasViews = false;
    /**
     * Cleared early in each pass, then set when a view or image view is created or when
     * windowsRevised is consumed. Once set, it stays set for every later window in the same pass,
     * so those windows are laid out too.
     */
    protected boolean needsRelayout = false;

    /**
     * Starts at 0 each pass and only grows, by one for each dirty window appended.
     */
    protected int appendCount = 0;
    /**
     * Height of the last type 4 window hidden behind the status view, written by
     * checkStatusWindow.
     */
    protected int statusGridHeight = 0;

    /**
     * Set by selectContainer and again by positionCursor. A new story hides it.
     */
    private View cursorView;
    /**
     * Reset to false at the start of each pass. When DisplayMode.useTextOverlay is on and this is
     * true, layoutImages skips every block.
     */
    protected boolean suppressOutput = false;
    /**
     * The builder of the window most recently passed to appendWindowText, kept so its text can be
     * logged when an exception is caught.
     */
    protected SpannableStringBuilder windowText;
    /**
     * Set to null when the window count changes.
     */
    public TextView cachedTextView;

    public GlkWindowArranger() {
        // Recorded once per instance; the redraw trace logs it so passes can be matched to the
        // arranger that ran them.
        startTime = System.currentTimeMillis();
        AsyncFileLogger.info("[activityPrep][redraw] constructor called, when " + startTime);
    }

    /**
     * Stores the target views, refreshes density and runs the fixed-size redraw. Any Exception is
     * caught and logged, so a pass that fails part-way leaves the views as far as it got and does
     * not reach the caller.
     */
    public void arrange(TextView gameTextView, TextView  statusTextView, ViewGroup container) {
        try {
            this.mainTextView = gameTextView;
            this.statusTextView = statusTextView;
            if (this.statusTextView != null) {
                AsyncFileLogger.debug("[topGlkWindow] view brought into Class ~viewID: "+this.statusTextView.getId()+"/"+this.statusTextView.getTag());
            }
            this.container = container;
            // Density is read on every call, so a change in display metrics takes effect on the
            // next pass.
            density = DisplayState.displayMetrics.density;
            // arrangement method 3 (fixed-size windows) is the one in use
            switch (3) {
                case 1:
                    arrangeInline();
                    break;
                case 2:
                    arrangeAboveScroll();
                    break;
                case 3:
                    redrawWindows();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("ArrangeWindows", "Exception in arrangeTextViewAccordingToSettings", e);
        }
    }

    /**
     * Dumps the window array and pathLog to the log, but it also changes views: it selects the
     * container, can create and cache views through getOrCreateWindowView, makes each window's
     * view visible, and flushes the removal queue of every type 5 window.
     */
    public void logWindowState() {
        AsyncFileLogger.info("[analyzeRedraw] arrangedFixedSizeWindowCallCount " + arrangeCount + " pathLogA: " + pathLog);
        AsyncFileLogger.info("[analyzeRedraw] previousCountOfWindows " + lastWindowCount + " vs " + EchoState.interpreter.glkWindows.length);
        for (int whichWindow = 0; whichWindow < EchoState.interpreter.glkWindows.length; whichWindow++) {
            WindowState windShow = EchoState.interpreter.glkWindows[whichWindow];
            AsyncFileLogger.info("[analyzeRedraw] window index " + whichWindow + " " + windShow.toString());
            // Called on each iteration so scrollContainer and viewIds are set before
            // getOrCreateWindowView uses them.
            selectContainer();
            TextView gridText = getOrCreateWindowView(whichWindow, windShow);

            if (gridText != null) {
                gridText.setVisibility(View.VISIBLE);
            }
            switch (windShow.type) {
                case 5:
                    AsyncFileLogger.info("[analyzeRedraw][analyzeImage][glkImage][glkWinImage] Glk Graphics window image count: " + windShow.windowBlocks.size() + " views " + windShow.imageViews.size() + " ToRemoveViewCount? " + windShow.imageViewsToRemove.size() + " window " + windShow.toString());

                    for (int viewLoop = 0; viewLoop < windShow.windowBlocks.size(); viewLoop++) {
                        AsyncFileLogger.info("[analyzeRedraw][analyzeImage][glkImage][glkWinImage] Glk Graphics window image #"+viewLoop+" " + windShow.windowBlocks.get(viewLoop).toString());
                    }
                    // Removing the queued views here means a diagnostic pass also drops image
                    // views that purgeImages had queued.
                    removeWindowViews(windShow);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Logs every view tagged "dynImage", which is the tag attachImages gives image views, and then
     * every visible view under container with its bounds.
     */
    public void logContainerViews() {
        for (View child : ViewFinder.findViewsByTag(container, "dynImage")) {
            AsyncFileLogger.info("[analyzeRedraw][analyzeImage][glkImage][glkWinImage][analyzeViews] Glk Graphics window image found by searching Views. ~viewID: " + child.getId() + "/"+ child.getTag() + " visible? " + child.getVisibility() + " attached? " + ViewCompat.isAttachedToWindow(child));
        }
        for (View child : ViewFinder.findVisibleViews(container)) {
            AsyncFileLogger.info("[analyzeRedraw][analyzeViews] Visible view. ~viewID: " + child.getId() + "/"+ child.getTag() + " visible? " + child.getVisibility() + " attached? " + ViewCompat.isAttachedToWindow(child) + " "+child.getLeft()+"L" +child.getTop()+"T" +child.getHeight()+"H" +child.getWidth()+"W");
        }
    }

    /**
     * Looks up each id of the current viewIds under scrollContainer and reads the visibility of
     * any view it finds, casting it to TextView. It needs selectContainer to have run first.
     */
    public void checkVisibility() {
        for (int index = 0; index < viewIds.length; index++) {
            View doHide = scrollContainer.findViewById(viewIds[index]);
            if (doHide != null) {
                if (((TextView)doHide).getVisibility() == View.VISIBLE) {
                }
            }
        }
    }

    /**
     * Called when a new story starts. Detaches every view listed in pictureViews from its parent,
     * skipping null entries and views without a parent.
     */
    public void removeStaleGlkViews(){
        for (int viewLoop = 0; viewLoop < EchoState.interpreter.pictureViews.size(); viewLoop++) {
            View layViewToRemove = EchoState.interpreter.pictureViews.get(viewLoop);
            if (layViewToRemove != null) {
                AsyncFileLogger.info("[analyzeRedraw][analyzeImage][glkImage][glkWinImage] allWindowsViewsToRemove Glk Graphics window view to Remove ~viewID: " + layViewToRemove.getId() + "/"+ layViewToRemove.getTag());
                ViewGroup parentGroup = (ViewGroup) layViewToRemove.getParent();
                if (parentGroup != null) {
                    parentGroup.removeView(layViewToRemove);
                }
            }
        }
        // The list is cleared after the loop rather than during it, so indices stay stable while
        // iterating and each view is removed at most once.
        EchoState.interpreter.pictureViews.clear();
    }

    /**
     * imageViewsToRemove is the window's removal queue, filled by purgeImages from imageViews.
     */
    public void removeWindowViews(WindowState windShow) {
        // Null entries and views that have no parent are skipped; every other queued view is
        // detached from whatever parent it has, not only scrollContainer.
        for (int viewLoop = 0; viewLoop < windShow.imageViewsToRemove.size(); viewLoop++) {
            View toRemove = windShow.imageViewsToRemove.get(viewLoop);
            if (toRemove != null) {
                AsyncFileLogger.info("[analyzeRedraw][analyzeImage][glkImage][glkWinImage] Glk Graphics window view to Remove ~viewID: " + toRemove.getId() + "/"+ toRemove.getTag());
                ViewGroup parentGroup = (ViewGroup) toRemove.getParent();
                if (parentGroup != null) {
                    parentGroup.removeView(toRemove);
                }
            }
        }
        // Emptying the queue ensures a later call does not try to remove the same views again.
        windShow.imageViewsToRemove.clear();
    }

    /**
     * Returns the view cached under windShow.win. On a miss it picks a view by window type and
     * DisplayMode.mode, caches it under both win and rock, and sets needsRelayout. For a window
     * type other than 3, 4 or 5 no view is chosen, so null is returned and cached, and the next
     * call misses again.
     */
    public TextView getOrCreateWindowView(int whichWindowIndex, WindowState windShow) {
        boolean addView = false;
        TextView gridText;
        gridText = viewsByWindowId.get(windShow.win);
        if (gridText == null) {
            pathLog += "D";
            this.createdViewCount++;
            // A new view has no layout parameters or margins yet, so layoutWindow must run for it
            // in this pass.
            needsRelayout = true;
            if (DebugFlags.traceTextViews) {
                Log.d("ArrangeWindows", "CREATING TextView for window "+ windShow.toString() + " method " + DisplayMode.mode+" whichWindowIndex "+whichWindowIndex+" textViewsInitializedCount "+this.createdViewCount+" tagz: ~TextView_0AB");
            }
            switch (windShow.type) {

                case 3:
                    pathLog += "E";
                    // Modes 1 and 10 attach their own new view to scrollContainer and keep it.
                    // Modes 2 and 102 reuse a pre-built view found by window index. Every other
                    // mode ends up with the plain TextView made after the switch.
                    switch (DisplayMode.mode) {
                        case 0:
                            addView = true;
                            break;

                        case 1:
                            gridText = new TextView(scrollContainer.getContext());
                            gridText.setGravity(Gravity.BOTTOM);
                            scrollContainer.addView(gridText);
                            addView = false;
                            break;

                        case 102:
                        case 2:
                            pathLog += "F:"+createdViewCount + "[" + windShow.toString()+"]";
                            // Expects viewIds to hold an entry at this index and the id to resolve
                            // to a TextView under container.
                            gridText = (TextView) container.findViewById(viewIds[whichWindowIndex]);

                            gridText.setVisibility(View.VISIBLE);

                            // This view is also cached again after the switch, with the same key
                            // and value.
                            viewsByWindowId.put(windShow.win, gridText);
                            addView = false;
                            break;

                        case 103:
                        case 3:
                            gridText = new WindowTextView(container.getContext());
                            addView = true;
                            break;
                        case 4:
                            addView = true;
                            break;

                        case 11:
                            // The instance initializer runs during construction and turns on an
                            // inset vertical scroll bar. The theme attributes it obtains are
                            // recycled straight away.
                            gridText = new TextView(scrollContainer.getContext()) {
                                {
                                    setVerticalScrollBarEnabled(true);
                                    setScrollBarStyle(SCROLLBARS_INSIDE_INSET);

                                    getContext().getTheme().obtainStyledAttributes(new int[0]).recycle();
                                }
                            };
                            gridText.setGravity(Gravity.BOTTOM);
                            gridText.setVerticalScrollBarEnabled(true);
                            addView = true;
                            break;

                        case 10:
                            gridText = new TextView(scrollContainer.getContext());
                            gridText.setGravity(Gravity.BOTTOM);
                            gridText.setVerticalScrollBarEnabled(true);
                            // Line count equals the window height in Glk rows; for example, a
                            // window of height 3 shows three lines.
                            gridText.setLines(windShow.height);
                            scrollContainer.addView(gridText);
                            addView = false;
                            break;
                        default:
                            addView = true;
                    }
                    break;

                case 4:
                    pathLog += "H_TEXTGRID ";
                    // Type 4 windows always use the pre-built view at their index and keep it,
                    // with the text size taken in sp from DisplayState.textScale.
                    gridText = (TextView) container.findViewById(viewIds[whichWindowIndex]);
                    gridText.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayState.textScale);
                    addView = false;
                    break;

                case 5:
                    pathLog += "H_GRAPHICS ";
                    // The pre-built view at this index is made visible. The image views for this
                    // window are created later by attachImages.
                    gridText = (TextView) container.findViewById(viewIds[whichWindowIndex]);
                    gridText.setVisibility(View.VISIBLE);

                    addView = true;
                    break;

                default:
                    pathLog += "H_DEFAULT[no AddView] ";
            }

            // When addView is set, whatever view the switch picked is replaced by a new plain
            // TextView appended to scrollContainer. Only the branches that clear addView keep the
            // view they looked up or made.
            if (addView) {
                pathLog += "J:WARNING_AddView ";
                gridText = new TextView(scrollContainer.getContext());
                scrollContainer.addView(gridText);
            }
            pathLog += " STASH_Views ";

            // Both caches get the same view. Only viewsByWindowId is consulted on the next call,
            // so a rock collision between two windows only changes viewsByWindowTag.
            viewsByWindowId.put(windShow.win, gridText);

            viewsByWindowTag.put(windShow.rock, gridText);
            hasViews = true;
            pathLog += "M";
        } else {
            // On a cache hit, needsRelayout is left unchanged, so a reused view is only laid out
            // again if something else requested it.
            pathLog += "N";
        }
        return gridText;
    }

    public void selectContainer() {
        // Modes 100 and above use the outside frame, cursor and view-id array. Lower modes use the
        // inside set and also force the inside frame visible. Either frame id must resolve to a
        // FrameLayout under container.
        if ((DisplayMode.mode >= 100)) {
            pathLog += " outside_ScrollView";
            scrollContainer = (FrameLayout) container.findViewById(outsideFrameId);
            viewIds = outsideViewIds;
            // The outside cursor is searched from container, while the inside cursor is searched
            // within the inside frame.
            cursorView = container.findViewById(outsideCursorId);
        } else {
            pathLog += " in_ScrollView";
            scrollContainer = (FrameLayout) container.findViewById(insideFrameId);
            scrollContainer.setVisibility(View.VISIBLE);
            viewIds = insideViewIds;
            cursorView = scrollContainer.findViewById(insideCursorId);
        }
    }

    public void handleWindowCountChange() {
        // Runs only when the window array length differs from the last seen count. For example,
        // after a new story lastWindowCount is -1, so a pass with 2 windows clears everything and
        // records 2.
        if (lastWindowCount != EchoState.interpreter.glkWindows.length) {
            pathLog += " winCountChg["+lastWindowCount+" vs "+ EchoState.interpreter.glkWindows.length+"]";
            AsyncFileLogger.info("[glkWindowChange] ArrangeWindows detected window count change from " + lastWindowCount + " to " + EchoState.interpreter.glkWindows.length);
            // The new count is recorded first, so later passes with the same length skip this
            // block.
            lastWindowCount = EchoState.interpreter.glkWindows.length;
            // SparseArray keys can be sparse, so each key is read with keyAt rather than assumed
            // to be the loop index.
            for (int clearLoop = 0; clearLoop < viewsByWindowId.size(); clearLoop++) {
                int clearWindow = viewsByWindowId.keyAt(clearLoop);
                TextView clearView = viewsByWindowId.get(clearWindow);
                if (clearView != null) {
                    pathLog += " B0-REMOVEWin ";
                    clearView.setVisibility(View.GONE);
                }
            }
            // Pre-built views under the current scrollContainer are hidden too, including ones
            // that were never cached. Windows that remain are made visible again as their views
            // are fetched or rebuilt.
            for (int clearViewLoop = 0; clearViewLoop < viewIds.length; clearViewLoop++) {
                View doClear = scrollContainer.findViewById(viewIds[clearViewLoop]);
                if (doClear != null) {
                    doClear.setVisibility(View.GONE);
                }
            }
            // With the caches empty, every window gets a fresh view on this pass. That also sets
            // needsRelayout, so all of them are laid out.
            viewsByWindowId.clear();
            viewsByWindowTag.clear();
            this.createdViewCount = 0;
            cachedTextView = null;
        }
        if (EchoState.interpreter.windowsRevised) {
            AsyncFileLogger.info("[glkWindowChange] glkWindowsAreRevisedFlag is set, TextView sizes may be wrong, redoing layout of GlkWindows");
            // consume the flag before the windows are processed
            EchoState.interpreter.windowsRevised = false;
            // Sizes may have changed even for reused views, so every window in this pass is laid
            // out again.
            needsRelayout = true;
            AsyncFileLogger.debug("[topGlkWindow] hidden, windowsRevised, ~viewID: "+this.statusTextView.getId()+"/"+this.statusTextView.getTag() + " attached? " + ViewCompat.isAttachedToWindow(this.statusTextView));
            // The status view stays hidden until checkStatusWindow shows it again for a qualifying
            // window.
            this.statusTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Detaches every image view registered in glyphViews, forgets rootLayout and clears the list.
     * Then, for each window that has a textView, it hides the view, removes its background, drops
     * its blocks and moves its image views into the removal queue. Windows without a textView keep
     * their blocks and image views.
     */
    public void purgeImages() {
        AsyncFileLogger.debug("[storyFile][storyLoad][glkImage][imageView] purge images off window, clear requestGlkImagesAllPurgeFlag");
        if (EchoState.interpreter.glyphViews.size() > 0) {
            for (ImageView vRem: EchoState.interpreter.glyphViews) {
                ViewGroup vParent = (ViewGroup) vRem.getParent();
                if (vParent != null) {
                    AsyncFileLogger.info("[glkImage][imageView] removeView requestGlkImagesAllPurgeFlag ~viewID: " + vRem.getId() + "/" + vRem.getTag() + " attached? " + ViewCompat.isAttachedToWindow(vRem) + " parentViewID: " + vParent.getId() );
                    vParent.removeView(vRem);
                    pathLog += " rm-iv ";
                } else {
                    pathLog += " rm-parent_null ";
                }
            }
        }
        // No registered image view remains attached after the loop, so the frame they were added
        // to is forgotten as well.
        EchoState.interpreter.rootLayout = null;
        EchoState.interpreter.glyphViews.clear();
        for (WindowState windShow : EchoState.interpreter.glkWindows) {
            if (windShow.textView != null) {
                pathLog += " HIDE_WIN[" + windShow.toString() + "]";
                windShow.textView.setBackgroundColor(0);
                windShow.textView.setVisibility(View.GONE);
                // With windowBlocks empty, attachImages and layoutImages have nothing to do for
                // this window until the interpreter supplies new blocks.
                windShow.windowBlocks.clear();
                // existing image views are queued for removal
                windShow.imageViewsToRemove.addAll(windShow.imageViews);
                windShow.imageViews.clear();
            } else {
                pathLog += " HIDE_WIN_FAIL[" + windShow.toString() + "]";
            }
        }
    }

    /**
     * For type 5 windows, makes sure each graphics block has an ImageView in scrollContainer,
     * reusing a view in the same slot where one exists. For other types it only makes the text
     * selectable. Nothing happens until hasViews is true; redrawWindows sets it just before
     * calling.
     */
    public void attachImages(WindowState windShow, TextView gridText) {
        if (hasViews) {
            switch (windShow.type) {
                case 5:
                    if (DebugFlags.traceImages) {
                        AsyncFileLogger.debug("[glkImage][imageView] checking for what payloadContentGraphicsWindow generated " + windShow.windowBlocks.size() + " " + windShow.toString());
                    }
                    for (int viewLoop = 0; viewLoop < windShow.windowBlocks.size(); viewLoop++) {
                        WindowBase baseBlock = windShow.windowBlocks.get(viewLoop);
                        ImageView imgView;
                        // Blocks of any other kind are skipped and get no view. Their slot is only
                        // padded if a later graphics block needs the list to reach that far.
                        if (baseBlock.getKind() == WindowBase.TYPE_GRAPHICS) {
                            GlkWindow blockPull = (GlkWindow) baseBlock;
                            // A view already in this slot is reused rather than rebuilt. An
                            // attached view is only logged, and a detached one is re-added to
                            // scrollContainer. Slots run in step with windowBlocks, so a block
                            // with no view yet has an empty (null) slot.
                            while (windShow.imageViews.size() <= viewLoop) {
                                // Example: with one view stored and viewLoop at 2, two nulls are
                                // added, so the list reaches size 3 and both get(2) and set(2)
                                // stay in range.
                                windShow.imageViews.add(null);
                            }
                            if (windShow.imageViews.get(viewLoop) != null) {
                                imgView = windShow.imageViews.get(viewLoop);
                                // An attached view is left where it is, so one ImageView per slot
                                // is never added twice.
                                if (ViewCompat.isAttachedToWindow(imgView) == true) {
                                    AsyncFileLogger.error("[glkImage][imageView] skipping view, found in graphicWindowGlkImageViews AND isAttachedToWindow. previous " +
                                            "~viewID: " + imgView.getId() + "/" + imgView.getTag() + " count: " + windShow.imageViews.size());
                                } else {
                                    // re-add a view that had previously been removed from its parent view
                                    ViewGroup vParent = (ViewGroup) imgView.getParent();
                                    // ViewGroup.addView throws IllegalStateException for a child
                                    // that still has a parent, so any old parent is removed first.
                                    if (vParent != null) {
                                        vParent.removeView(imgView);
                                    }
                                    scrollContainer.addView(imgView);

                                    AsyncFileLogger.error("[glkImage][imageView] RE-ADD view, found in graphicWindowGlkImageViews, but no isAttachedToWindow. previous " +
                                            "~viewID: " + imgView.getId() + "/" + imgView.getTag() + " count: " + windShow.imageViews.size());
                                }
                            } else {
                                imgView = new ImageView(scrollContainer.getContext());
                                int viewTagAdded;
                                // View.generateViewId exists from API 17; older devices draw ids
                                // from the shared counter, which starts at 1000.
                                if (Build.VERSION.SDK_INT >= 17) {
                                    viewTagAdded = imgView.generateViewId();
                                } else {
                                    viewTagAdded = nextViewId.getAndIncrement();
                                }
                                imgView.setId(viewTagAdded);
                                // logContainerViews finds image views by this tag.
                                imgView.setTag("dynImage");
                                pathLog += " WIN_IMAGES[loop:" + viewLoop + " imageID:" + blockPull.glkId + " ~viewID: " + viewTagAdded + "/"+ "dynImage"+"] ";
                                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                                AsyncFileLogger.debug("[glkImage][imageView] creating View, using what payloadContentGraphicsWindow generated " + viewLoop + " of " + windShow.windowBlocks.size());
                                pathLog += " ~~IMAGE1 ";
                                // The new view has no layout parameters, so this window and all
                                // later windows in the pass are laid out.
                                needsRelayout = true;

                                if (RenderOptions.trimTrailing) {
                                    String imgTestPath = ImagePaths.convertImageUrlToPath(blockPull);
                                    // The block's left and top are passed as the two size
                                    // arguments. layoutImages uses the same two fields as the
                                    // view's width and height.
                                    Bitmap bmPeek = BitmapUtils.decodeSampledBitmap(imgTestPath, blockPull.left, blockPull.top);
                                    if (bmPeek != null) {
                                        AsyncFileLogger.debug("[glkImage][imageView] processing " + blockPull.toString() + " FILE " + imgTestPath + " arrangeCallCount " + arrangeCount);
                                        imgView.setImageBitmap(bmPeek);
                                    } else {
                                        // missing image: report it and mark the area yellow
                                        AsyncFileLogger.warn("[glkImage][backColor][imageView] Unable to locate window background image " + blockPull.toString());
                                        // Commas in the block's text are replaced before it is
                                        // passed to ErrorLog.
                                        ErrorLog.log(10, "IR", 1, "window_image_fail" + "A", blockPull.toString().replace(",", "§ "), imgTestPath, null);
                                        imgView.setBackgroundColor(0xFFFFFF00);
                                    }
                                } else {
                                    // In this branch the ImageView loads the picture itself from
                                    // the URI, with no sampling step.
                                    Uri imageURI = ImagePaths.getPictureUri(blockPull);
                                    if (imageURI != null) {
                                        AsyncFileLogger.debug("[glkImage][imageView] processing " + blockPull.toString() + " URI " + imageURI + " arrangeCallCount " + arrangeCount);
                                        imgView.setImageURI(imageURI);
                                    } else {
                                        AsyncFileLogger.warn("[glkImage][backColor][imageView] Unable to locate window background image " + blockPull.toString());
                                        imgView.setBackgroundColor(0xFFFFFF00);
                                    }
                                }

                                // Filling the slot at viewLoop keeps it lined up with the block
                                // index that layoutImages reads.
                                windShow.imageViews.set(viewLoop, imgView);
                                scrollContainer.addView(imgView);
                                AsyncFileLogger.info("[glkImage][imageView] ADDING imageView win " + windShow.toString() + " count: " + windShow.imageViews.size() + " image: " + blockPull.toString() + " arrangeRun " + arrangeCount + " ~viewID: " + imgView.getId() + "/" + imgView.getTag() + " parentViewID: " + scrollContainer.getId());
                                // Registering the view lets purgeImages detach it later.
                                // rootLayout records which frame now holds image views.
                                EchoState.interpreter.glyphViews.add(imgView);
                                EchoState.interpreter.rootLayout = scrollContainer;
                            }
                        }
                    }
                    break;
                default:
                    pathLog += " WIN_TEXT ";
                    // Within this class attachImages is called only for type 5 windows, so this
                    // branch runs only when another caller passes a different type.
                    gridText.setTextIsSelectable(true);
            }
        }
        if (DebugFlags.traceImages) {
            if (windShow.windowBlocks.size() > 0) {
                AsyncFileLogger.warn("[glkImage] ~~~~~ CHECKPOINT A, FOUND IMAGES!, how many? " + windShow.windowBlocks.size() + " window " + windShow.toString()+" pathLogA: "+pathLog);
            }
        }
    }

    /**
     * Sizes and positions the ImageView of each graphics block from the block's fields and the
     * window's margins. It runs from layoutWindow after scaleX, scaleY and topOffset are set for
     * this same window.
     */
    public void layoutImages(WindowState windShow) {
        pathLog += " WT:GRAPH ";
        if (DebugFlags.traceImages) {
            AsyncFileLogger.debug("[glkImage] output to views, how many? " + windShow.windowBlocks.size() + " window " + windShow.toString());
        }
        for (int viewLoop = 0; viewLoop < windShow.windowBlocks.size(); viewLoop++) {
            // The condition is true unless useTextOverlay is on and suppressOutput is set.
            if (!DisplayMode.useTextOverlay || (DisplayMode.useTextOverlay && !suppressOutput)) {

                WindowBase baseBlock = windShow.windowBlocks.get(viewLoop);
                if (baseBlock.getKind() == WindowBase.TYPE_GRAPHICS) {
                    GlkWindow blockPull = (GlkWindow) baseBlock;

                    // imageViews runs in step with windowBlocks: slot i holds the view for block
                    // i. attachImages must fill the slot before this runs, or imgView is
                    // dereferenced without a view.
                    ImageView imgView = windShow.imageViews.get(viewLoop);

                    // Width and height scale by density alone, while the margins below scale by
                    // the window cell factors scaleX and scaleY.
                    float densityScale = density;
                    int viewWidth = (int)(densityScale * ((blockPull.left)+0));
                    // Both sides scale by density. Example at density 2: a block with left 100
                    // and top 50 gives 200 by 100 px.
                    int viewHeight = (int) (densityScale * ((blockPull.top)+0));

                    if (DebugFlags.traceImages) {
                        AsyncFileLogger.debug("[glkImage] layout, using what payloadContentGraphicsWindow generated " + viewLoop + " of " + windShow.windowBlocks.size() + " [" + blockPull.left + "w" + blockPull.top + " " + viewWidth + "w" + viewHeight + "]{" + windShow.cursorY + "w" + windShow.cursorX + " " + pixelWidth + "w" + pixelHeight + "}");
                    }
                    // The block's left and top become the view's width and height here. Its right
                    // and bottom are used as offsets in the margins below.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(viewWidth, viewHeight);

                    // Example at density 2, not compact, where scaleX is 20 and scaleY is 44:
                    // marginLeft 4 with block right 10 gives a left margin of 280. marginTop 0
                    // with block bottom 5 gives a top margin of 220 plus topOffset.
                    int leftMOverride = 0;
                    int topMOverride = 0;
                    int rightMOverride = 0;
                    int bottomMOverride = 0;

                    // image position is relative to its window's margins
                    params.setMargins(leftMOverride + (int) ((windShow.marginLeft + blockPull.right) * scaleX), topMOverride + (int) ((windShow.marginTop + blockPull.bottom) * scaleY) + topOffset, rightMOverride, bottomMOverride);

                    imgView.setLayoutParams(params);
                    imgView.setPadding(0, 0, 0, 0);
                    // Maximum and minimum sizes use the unscaled block values, unlike the layout
                    // parameters above.
                    imgView.setMaxWidth(blockPull.left);
                    imgView.setMaxHeight(blockPull.top);
                    imgView.setMinimumHeight(blockPull.top);
                    imgView.setMinimumWidth(blockPull.left);
                }
            }
        }
    }

    /**
     * Derives the cell scale, sizes and places the view with margins, applies padding, background
     * or tracer colour, lays out images for type 5, and sets link handling. It also stores the
     * window's pixel margins for positionCursor.
     */
    public void layoutWindow(TextView gridText, WindowState windShow, int whichWindowIndex) {
        pathLog+="P";
        if (DebugFlags.traceImages) {
            AsyncFileLogger.debug("maths, using what payloadContentGraphicsWindow generated. B df "+density);
        }
        // Example at density 2 for a window 80 wide and 25 high: compact metrics give scale 2 by
        // 2.084, so 160 × 52 px. Otherwise the scale is 20 by 44, so 1600 × 1100 px.
        if (EchoState.interpreter.compactMetrics) {
            scaleX = 1.0f * density;
            scaleY = 1.042f * density;
            pixelWidth = (int) (windShow.width * scaleX);
            pixelHeight = (int) (windShow.height * scaleY);
        } else {
            scaleX = 10.0f * density;
            scaleY = 22.0f * density;
            pixelWidth = (int) (windShow.width * scaleX);
            pixelHeight = (int) (windShow.height * scaleY);
        }

        pathLog+=" `````winLP["+pixelWidth+"w "+pixelHeight+"h ";
        FrameLayout.LayoutParams params = null;

        // With reuseFrameLayoutParams on, the view's existing params are reused, so the view must already carry
        // FrameLayout.LayoutParams.
        if (RenderOptions.reuseFrameLayoutParams) {
            // The reused parameters keep their existing width and height; only their margins
            // change below.
            params = (FrameLayout.LayoutParams) gridText.getLayoutParams();
        } else {
            params = new FrameLayout.LayoutParams(pixelWidth, pixelHeight);
        }

        // A type 3 window then wraps its content height up to pixelHeight, anchored to the bottom,
        // so short text sits at the bottom of the window area.
        if (RenderOptions.smoothScroll) {
            switch (windShow.type) {
                case 3:
                    params = new FrameLayout.LayoutParams(pixelWidth, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                    gridText.setMaxHeight(pixelHeight);
                    break;
            }
        }

        if (DisplayMode.reuseLayoutParams) {
        }

        // Sizes below 1 are only logged; layout continues and yields a view 0 px or fewer on that
        // axis.
        if (windShow.height < 1) {
            AsyncFileLogger.warn("arrangeFixed found windowHeight is zero or less " + windShow.toString());
        }
        if (windShow.width < 1) {
            AsyncFileLogger.warn("arrangeFixed found windowWidth is zero or less " + windShow.toString());
        }

        // margins in pixels, also kept on the window for cursor placement
        int leftMPixels = (int)(windShow.marginLeft * scaleX);
        // Example in non-compact mode at density 2: marginTop 3 gives 3 × 44 = 132 px.
        int topMPixels = (int)(windShow.marginTop * scaleY);

        // leftPixels and topPixels carry this window's left and top margin in pixels.
        // positionCursor adds them to the cursor position. When no relayout happens in a pass, the
        // cursor uses the margins stored by an earlier pass.
        windShow.leftPixels = leftMPixels;
        // positionCursor later reads these fields.
        windShow.topPixels = topMPixels;
        pathLog += leftMPixels+"L "+topMPixels+"T "+topOffset+"P] ";

        // The view is placed only by its left and top margins inside the FrameLayout; the right
        // and bottom margins are 0.
        params.setMargins(leftMPixels,
                topMPixels+topOffset,
                0,
                0);

        if (!DisplayMode.compactPadding) {
            switch (windShow.type) {
                case 3:
                    // Padding is in raw pixels, with no density scaling.
                    gridText.setPadding(5, 2, 5, 0);
                    pathLog += " padding ";
                    break;
            }
        }
        gridText.setLayoutParams(params);
        if (DisplayMode.applyBackColors) {
            pathLog+="win_BG_color ";
            // "%06X" pads backgroundColor to at least six hex digits, so 0x102030 becomes "#102030" and
            // parses as opaque. A negative value prints eight digits, so -1 becomes "#FFFFFFFF"
            // and is read as ARGB. A seven-digit result makes Color.parseColor throw
            // IllegalArgumentException.
            String outBackgroundColor = String.format("#%06X", windShow.backgroundColor);
            if (DebugFlags.traceBackColor) {
                AsyncFileLogger.debug("[backColor] just read outBackgroundColor "+outBackgroundColor+" "+windShow.toString()+" tagz: ~setBackgroundColor");
            }
            // Before parsing, backgroundColor is formatted as shown above, so only values that
            // format to six or eight hex digits parse.
            gridText.setBackgroundColor(Color.parseColor(outBackgroundColor));
            // The view is stored on the window only when background colours are applied, so
            // purgeImages can hide only windows that went through this path.
            windShow.textView = gridText;
        }

        if (DisplayMode.applyTracerColors) {
            // Tracer colours run after the background colour and replace it.
            applyTracerColor(whichWindowIndex, gridText);
        }

        switch (windShow.type) {
            // Images are laid out only after scaleX and scaleY hold this window's values.
            case 5:
                layoutImages(windShow);
                break;
        }

        AsyncFileLogger.info("[AndroidMovementMethod] set to LinkMovementMethod on TextView "+gridText.getId()+"/"+gridText.getTag());
        // LinkMovementMethod makes links in the text tappable, and because it extends
        // ScrollingMovementMethod it also lets the text scroll.
        gridText.setMovementMethod(LinkMovementMethod.getInstance());

    }


    /**
     * Gives each of the first four window indices a fixed colour and every later index orange.
     * From interpreter generation 2 onward, index 0 is grey instead of pink.
     */
    protected void applyTracerColor(int whichWindowIndex, TextView gridText) {
        switch (whichWindowIndex) {
            case 0:
                // tracer pink
                pathLog+=" ::TRACER_AAAAA:: ";
                gridText.setBackgroundColor(Color.parseColor("#F9DCDC"));
                if (EchoState.interpreter.generation > 1) {
                    Log.e("ArrangeWindows", "[hackyLogic][backColor] HIDING Hack, whichWindowIndex 0 gen "+EchoState.interpreter.generation);
                    pathLog+=" ::RECOLOR_HACK_AAAAA:: ";
                    gridText.setBackgroundColor(Color.parseColor("#BFBFBF"));
                }
                break;
            case 1:
                gridText.setBackgroundColor(Color.parseColor("#C7FAC8"));
                break;
            case 2:
                gridText.setBackgroundColor(Color.parseColor("#EBEBFF"));
                break;
            case 3:
                gridText.setBackgroundColor(Color.parseColor("#F3F3A7"));
                break;
            default:
                gridText.setBackgroundColor(Color.parseColor("#FF8300"));
        }
    }


    /**
     * The cell size matches layoutWindow unless compact mode is on, where cursorScale × density is
     * used on both axes. Example at density 2, not compact: inputXpos 5 and a left margin of 40
     * give x = 20 × 5 + 40 = 140.
     */
    public void positionCursor(WindowState windShow) {
        // Places a 30 × 30 px cursor view at the window's input position. It depends on leftPixels
        // and topPixels stored by layoutWindow.
        float cursorXPixels, cursorYPixels;
        if (EchoState.interpreter.compactMetrics) {
            cursorXPixels = density * EchoState.interpreter.cursorScale;
            cursorYPixels = density * EchoState.interpreter.cursorScale;
        } else {
            // These match the non-compact cell size in layoutWindow, so the cursor lines up with
            // the text grid.
            cursorXPixels = 10.0f * density;
            cursorYPixels = 22.0f * density;
        }

        pathLog +=" cursor["+cursorXPixels+"wf"+cursorYPixels+"hf";

        pathLog += " DOING_EXTRA_CURSOR_FINDVIEW_UNTIL_LOGIC_RIGHT ";
        // The cursor is looked up by insideCursorId from container in every mode, replacing the
        // view selectContainer picked.
        cursorView = container.findViewById(insideCursorId);
        if (cursorView != null) {

            if (DebugFlags.traceCursor) {
                AsyncFileLogger.info("[glkCursor] cursor out found view X" + windShow.inputYpos + " X" + windShow.inputXpos);
            }
            cursorView.setVisibility(View.VISIBLE);
            // A new layout-parameter object is made on each call, so no earlier margins carry
            // over.
            FrameLayout.LayoutParams cursorLP = new FrameLayout.LayoutParams(30, 30);

            // Only the x position is multiplied by the cell width; the window's left margin is
            // then added in pixels.
            int cursorX = (int) (cursorXPixels * windShow.inputXpos + windShow.leftPixels);

            // Example in non-compact mode at density 2, with cursorOffsetScale 1, inputYpos 3 and
            // topPixels 0: y = 44 + 3 + 0 = 47. inputYpos itself is added unscaled.
            int cursorY = (int) (cursorYPixels * DisplayMode.cursorOffsetScale + windShow.inputYpos + windShow.topPixels);

            pathLog += cursorX+"L "+cursorY+"T "+topOffset+"P] ";

            // topOffset is added here, separately from topPixels, matching how window views are
            // shifted down.
            cursorLP.setMargins(cursorX,
                    cursorY + topOffset,
                    0, 0);
            cursorView.setLayoutParams(cursorLP);
        } else {
            if (DebugFlags.traceCursor) {
                AsyncFileLogger.info("[glkCursor] cursor out FAIL_VIEW X" + windShow.inputYpos + " X" + windShow.inputXpos);
            }
            pathLog += " PROBLEM-CURSOR-IS_NULL!!!! ] ";
        }
    }

    /**
     * Runs one full fixed-size pass: consume the story and window flags, reset per-pass state,
     * choose the container, reconcile the view caches, then process every window in array order.
     */
    private void redrawWindows() {
        // The post-increment means the number logged for this pass is the count before it started.
        int arrangeCallCount = arrangeCount++;
        if (AppGlobals.crashReportingEnabled) {
            FirebaseCrash.log("[arrangeTV] "+arrangeCallCount);
        }

        if (DebugFlags.traceRedraw) {
            AsyncFileLogger.debug("[redraw] maths, using what payloadContentGraphicsWindow generated. arrangedFixedSizeWindowCallCount "+arrangeCount+" constructedWhen "+startTime+" df is set "+density);
        }
        pathLog = "";

        // A new story resets the counters and sets lastWindowCount to -1, which makes
        // handleWindowCountChange clear the caches later in this pass. It also hides the cursor
        // and detaches leftover picture views.
        if (EchoState.interpreter.newStoryPending) {
            pathLog+="RESET_NEW_STORY ";
            EchoState.interpreter.newStoryPending = false;
            lastWindowCount = -1;
            arrangeCount = 0;
            if (cursorView != null) {
                cursorView.setVisibility(View.GONE);
                pathLog+="CURSOR_HIDE ";
            }
            removeStaleGlkViews();
        }
        // a window layout change also purges all images
        if (EchoState.interpreter.windowsRevised) {
            // windowsRevised is not cleared here. handleWindowCountChange consumes it later, so
            // the image purge and the forced relayout both happen in the same pass.
            if (EchoState.interpreter.purgeImagesPending == false) {
                AsyncFileLogger.warn("[redraw][redrawAudit][redrawHacks] TRIGGER HACKY_FIX_PURGE_ALL_IMAGES_ON_WINDOW_CHANGE");
                EchoState.interpreter.purgeImagesPending = true;
            }
        }

        // The flag is cleared before purging, so each request causes exactly one purge.
        if (EchoState.interpreter.purgeImagesPending) {
            EchoState.interpreter.purgeImagesPending = false;
            purgeImages();
        }

        scrollContainer = null;

        // Example: at density 2.625, mode 102 keeps topOffset at 236 px; every other mode sets it
        // to 0.
        topOffset = (int)(90 * density);
        switch (DisplayMode.mode) {
            case 2:
                topOffset = 0;
                break;
            case 102:
                break;
            default:
                topOffset = 0;
                break;
        }

        pathLog+=" pushDown "+topOffset;


        appendCount = 0;
        suppressOutput = false;
        // The shared main view is emptied on each pass; its text is not carried between passes.
        mainTextView.setText("");
        selectContainer();
        // needsRelayout is cleared before handleWindowCountChange runs, so a relayout requested
        // there by windowsRevised survives into the window loop.
        needsRelayout = false;
        handleWindowCountChange();
        AsyncFileLogger.info("pathLogA for arrangedFixedSizeWindowCallCount ~RUN "+arrangeCount+" pre-loop: "+pathLog);
        if (AppGlobals.crashReportingEnabled) {
            FirebaseCrash.log("[arrangeTV] "+arrangeCallCount + " 000 pathLogA "+pathLog);
        }
        for (int whichWindowIndex = 0; whichWindowIndex < EchoState.interpreter.glkWindows.length; whichWindowIndex++) {
            // The pre-loop trail was already logged, so each window starts a fresh trail.
            pathLog = " ~RUN "+arrangeCount+" win_idx:"+whichWindowIndex+" ";
            WindowState windShow = EchoState.interpreter.glkWindows[whichWindowIndex];
            TextView gridText;
            if (DebugFlags.traceTextViews) {
                AsyncFileLogger.debug("StartOn TextView for window "+ windShow.toString() + " method " + DisplayMode.mode+" whichWindowIndex "+whichWindowIndex+" textViewsInitializedCount "+this.createdViewCount+" tagz: ~TextView_0AA");
            }

            if (DebugFlags.traceImages) {
                if (windShow.windowBlocks.size() > 0) {
                    AsyncFileLogger.warn("[glkImage] early_in_loop output to views, FOUND IMAGES!, how many? " + windShow.windowBlocks.size() + " window " + windShow.toString());
                    pathLog+=" !IMAGES:CP_A~ ";
                } else {
                    AsyncFileLogger.debug("[glkImage] early_in_loop output to views, how many? " + windShow.windowBlocks.size() + " window " + windShow.toString());
                }
            }
            // For window types other than 3, 4 or 5 this can be null, as getOrCreateWindowView
            // shows.
            gridText = getOrCreateWindowView(whichWindowIndex, windShow);

            switch(windShow.type) {
                // Each pass installs a new touch listener, which replaces the one set on the
                // previous pass.
                case 3:
                    AsyncFileLogger.info("[AndroidMovementMethod] set to ScrollingMovementMethod on TextView "+gridText.getId()+"/"+gridText.getTag());
                    gridText.setMovementMethod(LinkMovementMethod.getInstance());

                    gridText.setTextIsSelectable(false);
                    gridText.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            // keep the parent from intercepting touches until the finger lifts
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            // Only the masked action is checked, so ACTION_UP from any pointer
                            // index re-enables parent interception.
                            switch (event.getAction() & MotionEvent.ACTION_MASK){

                                case MotionEvent.ACTION_UP:
                                    v.getParent()
                                            .requestDisallowInterceptTouchEvent(false);
                                    break;
                            }

                            // Returning false leaves the event to the TextView's own handling,
                            // such as link taps and scrolling.
                            return false;
                       }
                        });
                    break;
                case 4:
                    gridText.setMovementMethod(LinkMovementMethod.getInstance());
                    break;
                case 5:
                    // Queued views are removed before attachImages runs, so views purged earlier
                    // leave and new ones arrive within the same pass.
                    hasViews = true;
                    removeWindowViews(windShow);
                    attachImages(windShow, gridText);
                    break;
            }

            // Layout runs after attachImages so that new image views already exist when
            // layoutImages reaches them.
            if (needsRelayout) {
                layoutWindow(gridText, windShow, whichWindowIndex);
                if (RenderOptions.wrapText) {
                }
            }
            pathLog+="Q";
            if (DisplayMode.clearTextEachRun) {
                pathLog+="q1";
                // Without this setting the view keeps its old text and the append below adds to
                // it.
                gridText.setText("");
            }
            if (DebugFlags.traceImages) {
                if (windShow.windowBlocks.size() > 0) {
                    AsyncFileLogger.warn("[glkImage] ~~~~~ CHECKPOINT B, FOUND IMAGES!, how many? " + windShow.windowBlocks.size() + " window " + windShow.toString() + " pathLogA: " + pathLog);
                }
            }

            // The cursor is placed only for a non-negative inputYpos. It relies on the
            // margins that layoutWindow stored on the window.
            if (windShow.inputYpos >= 0) {
                // The check above uses inputYpos; a negative value leaves the cursor where it was.
                positionCursor(windShow);
            }
            // Text is appended before the status check, so a status mirror copies the same window
            // state this view just received.
            appendWindowText(windShow, gridText);

            checkStatusWindow(windShow, gridText);

            if (DebugFlags.traceImages) {
                if (windShow.windowBlocks.size() > 0) {
                    AsyncFileLogger.warn("[glkImage] ~~~~~ CHECKPOINT C, FOUND IMAGES!, how many? " + windShow.windowBlocks.size() + " window " + windShow.toString() + " pathLogA: " + pathLog);
                }
            }
            if (DebugFlags.traceAppend) {
                pathLog+=" @1["+scrollContainer.getWidth()+"w"+scrollContainer.getHeight()+"h"+scrollContainer.getMeasuredWidth()+"w"+scrollContainer.getMeasuredHeight()+"h] @2["+scrollContainer.getTop()+"t"+scrollContainer.getBottom()+"b] "+windShow.toString();
                AsyncFileLogger.info("pathLogA #"+arrangeCount+" "+pathLog);
            }
            if (AppGlobals.crashReportingEnabled) {
                FirebaseCrash.log("[arrangeTV] "+arrangeCallCount + " 900 pathLogA "+pathLog);
            }
        }
    }

    /**
     * Under EchoState.lock, a window that is not dirty has its builder cleared and nothing
     * appended. A dirty window appends either its pending chunks or its builder, depending on the
     * preferences. IndexOutOfBoundsException from an append is caught and only logged, so the view
     * may hold part of the text.
     */
    public void appendWindowText(WindowState windShow, TextView gridText) {
        // The field keeps the builder so both catch blocks can log its text.
        windowText = windShow.builder;

        // All reads of the builder and pendingChunks happen while holding this lock.
        synchronized (EchoState.lock) {
            int windowType = windShow.type;
            pathLog+="R";

            try {
                if (!windShow.dirty) {
                    pathLog+="r1";
                    // The builder of a window that is not dirty is cleared without being shown.
                    windowText.clear();
                } else {
                    pathLog+="r2";
                    if (appendCount > -1) {
                        pathLog+="r3";
                        // The debug divider line is added only for windows wider than 15 and
                        // taller than 2, when text tracing is on.
                        if (DebugFlags.traceWindowText && windShow.width > 15) {
                            pathLog+="r4";
                            if (windShow.height > 2) {
                                pathLog+="r5";
                                gridText.append("--------window " + windShow.win + "-[" + DisplayMode.mode + "]--\n");
                            }
                        }
                    }
                    pathLog+="r6";
                    // The count grows once per dirty window reaching this point, including a
                    // second call for the status view.
                    appendCount++;

                    try {
                        if (Preferences.appendPendingChunks) {
                            pathLog += " U4[textStyleChunk] ";
                            // When appendPendingChunks is on, pending chunks take the place of the
                            // builder. The builder is appended only when no chunks are pending.
                            if (windShow.pendingChunks.size() > 0) {
                                // Each chunk is rendered against the view's context and appended
                                // in list order.
                                for (TextStyledChunk chunk : windShow.pendingChunks) {
                                    pathLog += " V ";
                                    if (FeatureFlags.skipWindowTextAppend) {
                                        pathLog += "skip";
                                    } else {
                                        gridText.append(chunk.render(gridText.getContext()));
                                    }
                                }
                            } else {
                                pathLog += " W ";
                                if (FeatureFlags.skipWindowTextAppend) {
                                    pathLog += "skip";
                                } else {
                                    gridText.append(windowText);
                                }
                            }

                        } else {
                            // With showEmptyText on, the view is also forced visible before the
                            // append.
                            if (DisplayMode.showEmptyText) {
                                pathLog += " X _REMOVE_TEMP_SET_VISIBLE_AAAA_ ";
                                gridText.setVisibility(View.VISIBLE);
                            } else {
                                pathLog += " X ";
                            }

                            if (FeatureFlags.skipWindowTextAppend) {
                                pathLog += "skip";
                            } else {
                                gridText.append(windowText);
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // The inner catch covers only the append itself, so the trace log below
                        // still runs after a failed append.
                        AsyncFileLogger.debug("IndexOutOfBoundsException on TextView append: '" + windowText.toString() + "'", e);
                    }
                    if (DebugFlags.traceAppend) {
                        AsyncFileLogger.debug("$$$$ just appended content to Glk window "+windShow.toString()+": '" + windowText+"'");
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // This outer catch covers clearing the builder and the divider append.
                AsyncFileLogger.debug("IndexOutOfBoundsException on TextView append: '" + windowText.toString() + "'", e);
            }
        }
    }

    /**
     * A type 4 window at margins 0,0 whose width equals statusWidth may be mirrored into
     * statusTextView. Whether it is shown starts from NetworkPorts.topStatusWindowEnabled. It is turned off
     * when gridHeight is over 6 with showImages on, or when the window is not dirty.
     */
    protected void checkStatusWindow(WindowState windShow, TextView gridText) {
        // Only type 4 windows are checked. A qualifying window appends its text a second time,
        // into statusTextView, and may hide its own view when trimLeading is on.
        AsyncFileLogger.debug("[topGlkWindow] checkIfStatusWindow, ~viewID: "+gridText.getId()+"/"+gridText.getTag() + " attached? " + ViewCompat.isAttachedToWindow(gridText));
        pathLog += "T";
        switch (windShow.type) {
            case 4:
                pathLog += "U";
                // a status bar candidate sits at the top left corner
                boolean matchStatusCriteria = true;
                // Example: margins 0 and 0 keep the flag true; any non-zero margin sets it false
                // and the window is skipped.
                matchStatusCriteria &= ( (windShow.marginLeft == 0)?true:false );
                matchStatusCriteria &= ( (windShow.marginTop == 0)?true:false );

                if (matchStatusCriteria) {
                    // Full width means the window width equals interpreter.screenWidth, compared
                    // in the same Glk units.
                    if (windShow.width == EchoState.interpreter.screenWidth) {

                        boolean statusBarPresent = NetworkPorts.topStatusWindowEnabled;

                        // Example: a grid 8 rows tall with showImages on is not shown as a status
                        // bar; a grid of 6 rows or fewer still can be.
                        if (windShow.gridHeight > 6 && RenderOptions.showImages) {
                            statusBarPresent = false;
                        }

                        // A window that is not dirty has nothing new to show, so the status view
                        // is hidden.
                        if (!windShow.dirty) {
                            statusBarPresent = false;
                        }

                        if (statusBarPresent) {
                            // The status view is emptied first so it shows only this pass's text,
                            // then tagged before the append.
                            statusTextView.setText("");
                            statusTextView.setTag("TOP_DOG");
                            appendWindowText(windShow, statusTextView);

                            statusTextView.setVisibility(View.VISIBLE);
                            if (RenderOptions.trimLeading) {
                                // hide, but have in memory
                                gridText.setVisibility(View.GONE);
                                // The window records that its own view is hidden behind the status
                                // view, and its height is kept in statusGridHeight.
                                windShow.hiddenForStatus = 1;
                                statusGridHeight = windShow.height;
                                AsyncFileLogger.debug("[topGlkWindow] hiding internal duplicate TextView");
                            }
                        } else {
                            AsyncFileLogger.warn("[topGlkWindow] found candidate Glk TextGrid window for Status bar, but skip usage. gridHeight "+windShow.gridHeight);
                            // A full-width candidate that does not qualify hides the status view.
                            // A narrower candidate leaves the status view as it is.
                            statusTextView.setVisibility(View.GONE);
                        }
                    } else {
                        AsyncFileLogger.warn("[topGlkWindow] found candidate Glk TextGrid window for Status bar, but not full width? "+windShow.width + " vs " + EchoState.interpreter.screenWidth);
                    }

                }

                break;
        }
    }

    /**
     * Writes type 4 windows into the status view with their background colour, and type 3 windows
     * with text into the main view with a divider between windows. Other types are ignored.
     */
    private void arrangeAboveScroll() {
        mainTextView.setText("");
        int textFeedCount = 0;

        for (int whichWindow = 0; whichWindow < EchoState.interpreter.glkWindows.length; whichWindow++) {
            WindowState windShow = EchoState.interpreter.glkWindows[whichWindow];
            SpannableStringBuilder windowText = windShow.builder;
            switch (windShow.type) {
                case 4:
                    AsyncFileLogger.debug("[topGlkWindow] setText and background");
                    statusTextView.setText(windowText);
                    // As in layoutWindow's string path, a plain RGB backgroundColor such as 0x102030
                    // gets full alpha, so it draws opaque.
                    statusTextView.setBackgroundColor(Color.parseColor(String.format("#%06X", windShow.backgroundColor)));
                    // As with the string path in layoutWindow, a negative colour prints eight hex
                    // digits and parses as ARGB.
                    if (DebugFlags.traceAppend) {
                        Log.d("ArrangeWindows", "setText just set content: '" + windowText + "'");
                    }
                    break;

                case 3:
                    // A builder holding only whitespace, such as "  \n", is cleared and counts as
                    // empty.
                    if (windowText.toString().trim().length() == 0) {
                        windowText.clear();
                    }
                    if (windowText.length() > 0) {
                        // The divider goes before every shown window except the first.
                        if (textFeedCount > 0) {
                            mainTextView.append("\n   -----------window " + windShow.win + "-----------\n");
                        }
                        ++textFeedCount;
                        mainTextView.append(windowText);

                        mainTextView.append(windowText);
                        if (DebugFlags.traceAppend) {
                            Log.d("ArrangeWindows", "arrangeUsingAboveScrollStatusLines just appended content: '" + windowText + "'");
                        }

                    }
                    break;
                default:

            }

        }
    }

    /**
     * Concatenates the text of every window, of any type, into the main view, with a divider
     * between windows that have text.
     */
    protected void arrangeInline() {
        mainTextView.setText("");
        int textFeedCount = 0;
        for (int whichWindow = 0; whichWindow < EchoState.interpreter.glkWindows.length; whichWindow++) {
            WindowState windShow = EchoState.interpreter.glkWindows[whichWindow];

            SpannableStringBuilder windowText = windShow.builder;
            // Example: builders "A", "  " and "B" give "A", a divider, then "B". The blank builder
            // is cleared and skipped, and it does not raise textFeedCount.
            if (windowText.toString().trim().length() == 0) {
                windowText.clear();
            }
            if (windowText.length() > 0) {
                if (textFeedCount > 0) {
                    mainTextView.append("\n   -----------window " + windShow.win + "-----------\n");
                }

                mainTextView.append(windowText);
                textFeedCount++;
                if (DebugFlags.traceAppend) {
                    Log.d("ArrangeWindows", "arrangeUsingInlineWindowLines just appended content: '" + windowText + "'");
                }
            }
        }
    }


    /**
     * Entry i of each array is the pre-built view id for window index i. The lookups for modes 2
     * and 102 and for types 4 and 5 need these arrays to cover every window index.
     */
    public void setViewIds(int[] insideViewIds, int[] outsideViewIds) {
        this.outsideViewIds = outsideViewIds;
        this.insideViewIds = insideViewIds;
    }

    /**
     * Must run before arrange, because selectContainer resolves its frames and cursors from these
     * ids.
     */
    public void setContainerIds(int outsideScrollView, int outsideCursorView, int insideScrollView, int insideCursorView) {
        this.outsideFrameId = outsideScrollView;
        this.outsideCursorId = outsideCursorView;

        this.insideFrameId = insideScrollView;
        this.insideCursorId = insideCursorView;
    }
}
