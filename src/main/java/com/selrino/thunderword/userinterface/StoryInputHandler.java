/*
 * Turns keyboard and text-field input into story commands and focus changes for a host activity. A
 * TextWatcher from createTextWatcher records the time and text of each edit in onTextChanged, then
 * hands them to handleTextInput. On one build path handleTextInput runs meta commands and
 * classifies the text through Registry.playerInput; on the other it posts finished lines as
 * TimedLabel events. handleKeyEvent reads the time of the last field edit to decide whether to
 * type a hardware key into the visible fields itself or pass it to the engine as a character or a
 * named key. applyFocusChange saves the focused view when it hides the keyboard, so a later call
 * can return focus there, and shareTranscript sends the story transcript file to a share chooser.
 */
package com.selrino.thunderword.userinterface;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.selrino.AppGlobals;
import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.a.IndexHolder;
import com.selrino.thunderword.config.BuildFlags;
import com.selrino.thunderword.config.DebugFlags;
import com.selrino.thunderword.config.Paths;
import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.events.StoryClosedEvent;
import com.selrino.thunderword.events.WindowEvent;
import com.selrino.thunderword.interpreterengine.InterpreterState;
import com.selrino.thunderword.state.GenerationRecord;
import com.selrino.thunderword.state.TimedLabel;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

public class StoryInputHandler {

    /**
     * Stays null when the constructor gets no activity; applyFocusChange uses it to hide and show
     * the soft keyboard.
     */
    protected InputMethodManager inputMethodManager;

    /**
     * Wall-clock time of the latest onTextChanged from any watcher made here; handleKeyEvent
     * inserts nothing while this is 60 ms old or less.
     */
    protected long lastTextChangeTime = 0;

    protected AppCompatActivity hostActivity;

    /**
     * handleKeyEvent writes a key into each visible field and leaves keys alone while any field
     * has focus; applyFocusChange falls back to secondaryEditText.
     */
    protected EditText primaryEditText;
    protected EditText secondaryEditText;
    protected EditText tertiaryEditText;

    public StoryInputHandler(AppCompatActivity hostActivity,
                             EditText primaryEditText,
                             EditText secondaryEditText,
                             EditText tertiaryEditText
                             ) {
        this.hostActivity = hostActivity;
        if (hostActivity != null) {
            inputMethodManager = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        this.primaryEditText = primaryEditText;
        this.secondaryEditText = secondaryEditText;
        this.tertiaryEditText = tertiaryEditText;
    }


    /**
     * Read only on the build path where story input mode is off, and there only mode 0 posts
     * finished lines.
     */
    public volatile int inputMode = 0;
    /**
     * Its generation is stamped on each TimedLabel posted from a finished line; the -1 generation
     * stands until the field is replaced.
     */
    public volatile GenerationRecord latestInputState = new GenerationRecord(-1, 0, 0);
    /**
     * errorTime, lastInputTime and errorCode describe the latest classified input: each
     * classification stamps lastInputTime and zeroes the error pair, and an error code copies the
     * time and code in.
     */
    public long errorTime = 0;
    public long lastInputTime = 0;
    public int errorCode = 0;
    /**
     * Counts every pass through handleTextInput except the crash test, including passes caused by
     * clearing the field; its value is logged with each input error.
     */
    public int inputCount = 0;


    /**
     * Runs after every edit with the text last seen by onTextChanged. fieldText is the live
     * field content and is cleared whenever the input is consumed here.
     */
    public void handleTextInput(CharSequence latestText, Editable fieldText) {
        // Compared whole, so meta commands match only with their trailing newline: "sharets\n"
        // shares, while "sharets" typed so far goes to classify like any other partial text.
        String asString = latestText.toString();

        // typing this prefix deliberately triggers a crash to test error reporting
        if (asString.startsWith("crashme123")) {
            ErrorLog.triggerCrash();

        }
        else {

            inputCount++;
            if (BuildFlags.storyInputMode) {
                if (AppGlobals.crashReportingEnabled) {
                    FirebaseCrash.log("[afterTextChanged] path A");
                }

                // meta commands share the story input field
                switch (asString) {
                    case "sharetranscript\n":
                    case "sharets\n":
                        // Shares only when the interpreter has a positive lastSoundTime; either
                        // way the field is cleared so the command never reaches the story.
                        if (EchoState.interpreter.lastSoundTime > 0) {
                            shareTranscript(EchoState.interpreter, this.hostActivity);
                            // Clearing fieldText is itself an edit, so the watcher runs again and
                            // this method sees the emptied text.
                            fieldText.clear();
                            break;
                        }
                        Toast.makeText(hostActivity, "Transcript not detected for this story, nothing to share.", Toast.LENGTH_LONG).show();
                        fieldText.clear();
                        break;

                    case "hidetranscriptmessage\n":
                    case "hidetsm\n":
                        Preferences.hideTranscriptMessage = true;
                        // The preference is set before StoryClosedEvent is posted on the default
                        // EventBus, so subscribers see it already hidden.
                        EventBus.getDefault().post(new StoryClosedEvent());
                        fieldText.clear();
                        break;

                    default: {
                        // Every other text is classified, including each partial word;
                        // lastInputTime is stamped and any earlier error is cleared before the
                        // result is read, so errorTime stays 0 unless this input fails.
                        int errorCheck = Registry.playerInput.classify(asString);
                        lastInputTime = System.currentTimeMillis();
                        errorTime = 0;
                        errorCode = 0;
                        switch (errorCheck) {
                            // Code 0 leaves the text in the field so typing continues.
                            case 0:
                                // normal command
                                break;

                            // Code 1 clears the field and posts IndexHolder(105); codes 2 and 3
                            // only clear it.
                            case 1:
                                fieldText.clear();
                                EventBus.getDefault().post(new IndexHolder(105));
                                break;

                            case 2:
                            case 3:
                                fieldText.clear();
                                break;

                            // Any other code counts as an error, negative ones included: it is
                            // kept in errorCode with its time, counted on the interpreter, logged
                            // with the mode, the quoted text and the input count, and posted as a
                            // WindowEvent.
                            default: {
                                errorTime = lastInputTime;
                                errorCode = errorCheck;
                                EchoState.interpreter.inputErrorCount++;
                                ErrorLog.logFull(10, "SI", 1,
                                        "story input error",
                                        String.valueOf(errorCheck),
                                        String.valueOf(inputMode),
                                        "'" + asString + "'",
                                        String.valueOf(inputCount)
                                );
                                EventBus.getDefault().post(new WindowEvent(errorCheck));
                                break;
                            }
                        }
                        break;
                    }


                }
            }
            else {
                if (AppGlobals.crashReportingEnabled) {
                    FirebaseCrash.log("[afterTextChanged] path B");
                }
                // This path never clears the field and acts only in input mode 0 when the text
                // ends in a newline, that is after return was pressed.
                switch(inputMode) {
                    case 0: {
                        if(asString.endsWith("\n")) {

                            // Newlines are logged as ~~CR~~ so each entry stays on one line.
                            AsyncFileLogger.stripPackage("sending latestText: '" + asString.replace("\n", "~~CR~~") + "'"
                                    + Thread.currentThread()
                                    + " ~PID:" + android.os.Process.myPid()
                            );


                            if (!BuildFlags.sendLatestText) {
                                // The label carries the full text with its newline and the
                                // generation of latestInputState as read at this moment.
                                TimedLabel labelEvent = new TimedLabel(asString, latestInputState.generation);
                                EventBus.getDefault().post(labelEvent);
                            }

                            AsyncFileLogger.stripPackage("after sending latestText: '" + asString.replace("\n", "~~CR~~") + "'");


                        }

                    }
                    break;
                }
            }

        }
    }

    /**
     * Each call returns a new watcher with its own lastText; all of them report to this handler's
     * handleTextInput and share lastTextChangeTime.
     */
    public TextWatcher createTextWatcher() {

        return new TextWatcher() {
            private CharSequence lastText = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence text, int i, int j, int k) {
                lastTextChangeTime = System.currentTimeMillis();
                // Stored without copying, so handleTextInput converts whatever this sequence holds
                // when afterTextChanged runs.
                lastText = text;

                if (AppGlobals.crashReportingEnabled) {
                    FirebaseCrash.log("[onTextChanged] " + text);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Passes the Editable along with the text so the handler can clear the field.
                handleTextInput(lastText, s);

            } // end afterTextChanged
        };
    }


    /**
     * Set only when applyFocusChange moves focus away in page mode 1; when it is non-null, the
     * return-to-story case gives focus and the keyboard back to it.
     */
    protected View focusedView = null;

    /**
     * Routes a key event either to the story engine or into the visible input fields.
     * @param outerKeyEvent the key event received by the activity
     * @return wantsKey whether the key was consumed here
     */
    public boolean handleKeyEvent(KeyEvent outerKeyEvent) {

        // Stays false unless the key goes to the engine or is taken on behalf of the fields.
        boolean wantsKey = false;
        int keyCode = outerKeyEvent.getKeyCode();
        // Codes past the end of OverlayView.keyNames give null, and a null name means the key is
        // never consumed.
        String keyName = keyCode < OverlayView.keyNames.length ? OverlayView.keyNames[keyCode] : null;

        if (DebugFlags.logKeystrokeBehavior) AsyncFileLogger.debug(
                "[dataToEngine][keystroke] dispatchKeyEvent keystroke " + outerKeyEvent.toString());
        if (EchoState.interpreter.inputWindow != null) {
            // Input type 1 takes single keystrokes: only key-down events go to the engine, and the
            // matching key-up is left unconsumed.
            if (EchoState.interpreter.inputWindow.inputType == 1) {
                if (outerKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                    // The event's Unicode character is sent for one-character key names; a key
                    // named "a" sends this character, while a key named "return" goes through
                    // sendKey by name.
                    final String hardTypedKey = String.valueOf((char) outerKeyEvent.getUnicodeChar());

                    if (keyCode >= OverlayView.keyNames.length) {
                        Log.w("ScrollingActivity",
                                "[dataToEngine][keystroke] BEYOND EXPECTED RANGE, activityKeystrokes dispatchKeyEvent got '"
                                        + hardTypedKey
                                        + "' keycode " + keyCode
                                        + " tagz: ~Input_Char"
                        );
                    } else {
                        Log.d("ScrollingActivity", "[dataToEngine][keystroke] getKeyCode remap " + keyCode + " to '" + keyName + "' getUnicodeChar '" + hardTypedKey + "'");

                        if (keyName == null) {
                            Log.w("ScrollingActivity",
                                    "[dataToEngine][keystroke] MAPPED TO NULL, activityKeystrokes dispatchKeyEvent got '"
                                            + hardTypedKey
                                            + "' keycode " + keyCode
                                            + " tagz: ~Input_Char"
                            );
                        } else {
                            if (DebugFlags.logKeystrokeBehavior)
                                Log.d("ScrollingActivity",
                                        "[dataToEngine][keystroke] activityKeystrokes dispatchKeyEvent got '"
                                                + hardTypedKey
                                                + "' keycode " + keyCode
                                                + " tagz: ~Input_Char"
                                );
                            // named keys go as a key, plain characters as typed
                            if (keyName.length() > 1) {
                                Registry.playerInput.sendKey(keyName);
                            } else {
                                Registry.playerInput.sendChar(hardTypedKey);
                            }
                            wantsKey = true;
                        }
                    }
                }
            }
            else {
                // Any other input type edits the visible fields rather than sending keys, again on
                // key-down only.
                if (outerKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                    boolean abortInsert = false;

                    // an input field with focus handles the key itself
                    if (primaryEditText.hasFocus()) abortInsert = true;
                    if (secondaryEditText.hasFocus()) abortInsert = true;
                    if (tertiaryEditText.hasFocus()) abortInsert = true;

                    // Milliseconds since a watched field last changed.
                    final long elapsed = System.currentTimeMillis() - lastTextChangeTime;
                    if (DebugFlags.logKeystrokeBehavior)
                        AsyncFileLogger.debug(
                            "[dataToEngine][keystroke] ACTION_DOWN dispatchKeyEvent keystroke "
                                    + outerKeyEvent.toString()
                                    + " EditText elapsed " + elapsed
                                    + " abortInsert: " + abortInsert
                    );
                    if (!abortInsert && (keyName != null)) {
                        // insert the key into the visible input fields

                        if (elapsed > 60) {
                            // The base text is the primary field's, or the secondary's when the
                            // primary is empty; the tertiary field is never read.
                            String partialText = primaryEditText.getText().toString();
                            if (partialText.length() == 0) {
                                partialText = secondaryEditText.getText().toString();
                            }
                            String nextText = "";
                            switch (keyName) {
                                // Delete trims one character, "look" to "loo", and leaves empty
                                // text empty; return appends a newline, "look" to "look\n", which
                                // handleTextInput treats as a finished line.
                                case "delete":
                                    if (partialText.length() > 0) {
                                        nextText = partialText.substring(0, partialText.length() - 1);
                                    }
                                    else {
                                        nextText = "";
                                    }
                                    break;

                                case "return":
                                    nextText = partialText + "\n";
                                    break;

                                default:
                                    // A one-character name is the key's character; a longer
                                    // name (arrow, tab, function key) adds nothing.
                                    nextText = keyName.length() > 1 ? partialText : partialText + keyName;
                            }
                            // The same text goes to every visible field; setText is an edit, so
                            // any TextWatcher on a field runs and handleTextInput sees the new
                            // text.
                            if (primaryEditText.getVisibility() == View.VISIBLE) primaryEditText.setText(nextText);
                            if (secondaryEditText.getVisibility() == View.VISIBLE) secondaryEditText.setText(nextText);
                            if (tertiaryEditText.getVisibility() == View.VISIBLE) tertiaryEditText.setText(nextText);
                        }
                        wantsKey = true;
                    }

                }

            } // end multi line check else
        }  // end main if
        else {
            // With no input window the key is only logged and is reported unconsumed.
            Log.w("ScrollingActivity",
                    "[dataToEngine][keystroke] dispatchKeyEvent found glkWindowOneInput null, tagz: ~Input_Char"
            );
        }
        return wantsKey;

    }


    /**
     * Moves focus and the soft keyboard: 0 away from the story, 1 back to story input.
     * @param whereCode
     */
    public void applyFocusChange(int whereCode) {
        AsyncFileLogger.debug("[inputFocus] whereCode " + whereCode);
        switch (whereCode) {
            case 0: // FOCUS_AWAY_FROM_STORY
                final int viewID;
                // focusViewId is used as a view id, and -1 means none was recorded.
                if (EchoState.interpreter.focusViewId != -1) {
                    View view = hostActivity.findViewById(EchoState.interpreter.focusViewId);
                    if (view != null) {
                        // viewID only feeds the log messages below; it stays -1 when no view was
                        // recorded or the recorded id matched no view.
                        viewID = view.getId();
                        view.requestFocus();
                        AsyncFileLogger.debug("[inputFocus] FOCUS_AWAY_FROM_STORY set to ~viewID: " + viewID);
                    }
                    else {
                        viewID = -1;
                    }
                }
                else {
                    viewID = -1;
                }
                // Only in page mode 1 is the keyboard hidden and the focused view saved for the
                // return case; in other modes focusedView keeps whatever it already held.
                if (EchoState.interpreter.pageMode == 1) {
                    focusedView = hostActivity.getCurrentFocus();
                    if (focusedView != null) {
                        AsyncFileLogger.debug("[inputFocus][keyboardHide] FOCUS_AWAY_FROM_STORY set to ~viewID: " + viewID
                                + " FORCE_KEYBOARD off"
                        );
                        // Hiding needs the window token of a focused view; the window is then set
                        // to always hide soft input when it takes focus.
                        inputMethodManager.hideSoftInputFromWindow(
                                focusedView.getWindowToken(),
                                0
                        );
                        hostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    } else {
                        AsyncFileLogger.warn("[inputFocus][keyboardHide] FOCUS_AWAY_FROM_STORY set to ~viewID: " + viewID
                                + " FORCE_KEYBOARD off can't find view getCurrentFocus"
                        );
                        // Without a focused view there is no token, so only the window mode is set
                        // and focusedView stays null.
                        hostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
                break;

            case 1: // FOCUS_STORY_INPUT
                // Focus returns to the view saved when focus moved away, or to secondaryEditText
                // when none was saved; focusedView is not cleared, so later calls reuse it.
                if (focusedView != null) {
                    AsyncFileLogger.stripPackage("[inputFocus][keyboardHide] FOCUS_STORY_INPUT -- RESTORE_KEYBOARD, requestFocus() performClick()");
                    // toggleSoftInput flips the keyboard's state, so it reappears after the away
                    // case hid it.
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    focusedView.requestFocus();
                    focusedView.requestFocusFromTouch();
                } else {
                    AsyncFileLogger.stripPackage("[inputFocus][keyboardHide] FOCUS_STORY_INPUT -- RESTORE_KEYBOARD"
                    );
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    secondaryEditText.requestFocus();
                    secondaryEditText.requestFocusFromTouch();
                }
                break;

            // Any other code is ignored.
            default:
                break;
        }
    }

    /**
     * Shares the file named by the interpreter's soundName in profileDir's storyWorkingA folder as
     * a text/plain EXTRA_STREAM through a chooser with an empty title; a missing or zero-length
     * file shows a toast and logs the path and lastSoundTime instead.
     */
    public static void shareTranscript(InterpreterState state, Context context) {

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        new File(Paths.profileDir + "storyWorkingA");
        final String transcriptPath = Paths.profileDir + "storyWorkingA/" + state.soundName;
        final File transcriptFile = new File(transcriptPath);
        if(transcriptFile.exists()) {
            if (transcriptFile.length() > 0) {
                final Uri fileUri = Uri.parse("file://" + transcriptPath);
                AsyncFileLogger.stripPackage("Transcript fileUri " + fileUri);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                context.startActivity(Intent.createChooser(shareIntent, ""));
            } else {
                Toast.makeText(context, "Transcript file is currently empty, 'transcript off' should populate it.", Toast.LENGTH_LONG).show();
                // The empty-file and missing-file cases log with different levels and codes so the
                // two can be told apart.
                ErrorLog.log(20, "ST", 2, "story transcript file zero length on share",
                        transcriptPath,
                        String.valueOf(state.lastSoundTime),
                        null
                );
            }
        } else {
            Toast.makeText(context, "Transcript file missing, ERROR_TSF0", Toast.LENGTH_LONG).show();
            ErrorLog.log(10, "ST", 1, "story transcript file not found on share",
                    transcriptPath,
                    String.valueOf(state.lastSoundTime),
                    null
            );
        }

    }

}
