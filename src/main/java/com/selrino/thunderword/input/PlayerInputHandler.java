/*
 * Turns player input into JSON payloads for the interpreter engine and posts them on EventBus as
 * FileRefPromptEvent. The edit-text entry points choose line or char handling from the input
 * window's inputType and handle a few local commands. They then call the submit helpers, which
 * feed submitInput and processInput with a type code: 1 char, 2 line, 3 hyperlink, 4 timer, 5
 * keystroke. processInput rejects input when the engine is not running or no input window exists.
 * Under Registry.lock it uses lastGeneration to hold back repeated char and timer input within one
 * engine generation. submitInput reports every negative result.
 */
package com.selrino.thunderword.input;

import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.config.BuildFlags;
import com.selrino.thunderword.config.InputOptions;
import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.config.RenderOptions;
import com.selrino.thunderword.config.Settings;
import com.selrino.thunderword.config.TimerFlags;
import com.selrino.thunderword.events.WindowEvent;
import com.selrino.thunderword.image.EngineObjectTable;
import com.selrino.thunderword.keys.FileRefPromptEvent;
import com.selrino.thunderword.window.WindowState;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInputHandler
{
    /**
     * Incremented under Registry.lock once for each input that reaches the locked section.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);


    /**
     * The latest char and line text are stored as soon as the type is known, even when that char
     * is then rejected with -20 or -21.
     */
    private String lastCharText = "";
    private String lastLineText = "";

    /**
     * Engine generation of the last accepted char, keystroke or timer input; line and hyperlink
     * input never change it. A second char or timer input in the same generation is detected by
     * comparing against this value.
     */
    public long lastGeneration = -1;

    /**
     * Set for every posted payload and read only by the timer rejection log.
     */
    public long lastSentTime = 0;
    public String lastPayload = "";
    /**
     * Counts every processInput call, rejected ones included, for the log lines.
     */
    public int processCallCount = 0;

    public PlayerInputHandler()
    {
    }

    /**
     * A negative code from processInput has three side effects before it is returned. The
     * interpreter's backgroundColor is incremented, an ErrorLog entry records the code, type, text
     * and value, and a WindowEvent carrying the code is posted. For example, a line sent with no
     * input window returns -10 and triggers all three.
     */
    public int submitInput(String text, Integer glkvalue, int dataToEngineType, int windowId)
    {
        int returnCode = processInput(text, glkvalue, dataToEngineType, windowId);

        if (returnCode < 0)
        {
            EchoState.interpreter.backgroundColor++;
            ErrorLog.logFull(10, "SI", 2, "story input error", String.valueOf(returnCode), String.valueOf(dataToEngineType), "'" + text + "'", String.valueOf(glkvalue));
            EventBus.getDefault().post(new WindowEvent(returnCode));
        }

        return returnCode;
    }





    /**
     * Returns 1 after posting a payload, or a negative code that names the rejection. The codes
     * are -1 when the engine is not in run state 2, -10 when non-timer input has no input window,
     * -20 or -21 when char input is held back, and -30 to -32 when timer input is held back. Type
     * codes outside 1 to 5 go through with an empty mode and no value.
     */
    public int processInput(String text, Integer glkvalue, int dataToEngineType, int windowId)
    {
        int returnCode = 0;
        processCallCount++;

        if (StateHolder.runState.state != 2)
        {
            AsyncFileLogger.error("[dataToEngine][playerInput] skipping input, is Interpreter Engine stopped? " + StateHolder.runState.state + " when " + StateHolder.runState.changedAt);
            returnCode = -1;
        }
        else
        {
            int inputWindowId = -1;

            // timer input tolerates a missing input window, other types do not
            switch (dataToEngineType)
            {
                // Timer input goes ahead with window -1 when no input window exists, and that -1
                // is the window written into the payload.
                case 4:

                    if (EchoState.interpreter.inputWindow != null)
                        inputWindowId = EchoState.interpreter.inputWindow.win;
                    else
                        inputWindowId = -1;


                    break;
                default:

                    if (EchoState.interpreter.inputWindow != null)
                        inputWindowId = EchoState.interpreter.inputWindow.win;
                    else
                    {
                        AsyncFileLogger.error( "[dataToEngine][playerInput] skipping input, glkWindowOneInput is null");
                        returnCode = -10;
                        return returnCode;
                    }

                    break;
            }

            AsyncFileLogger.stripPackage("[dataToEngine][playerInput][keystroke] well? '" + text + "' type " + dataToEngineType +
                    " payloadDataInteger " + glkvalue + " processInputCallCount " + processCallCount
                    + " glkWindowId " + windowId);


            // The generation checks and the lastGeneration update happen under Registry.lock,
            // so two inputs cannot both pass the same-generation test.
            synchronized (Registry.lock)
            {
                // Each return inside this block releases the lock, so every rejection below also
                // leaves it free for the next input.
                pendingCount.incrementAndGet();

                // Both start at the current generation. Only inputGeneration may change below, for
                // a hyperlink window or a timer; updateGeneration is only logged.
                long inputGeneration = EchoState.interpreter.generation;
                long updateGeneration = EchoState.interpreter.generation;

                String mode = "";

                switch (dataToEngineType)
                {
                    case 1:

                    case 5:
                    {
                        lastCharText = text;
                        mode = "char";

                        // A second char in the same generation is rejected only when tapToAdvance
                        // is on. Otherwise it is logged and sent, so two taps in generation 7 both
                        // post payloads with gen 7.
                        if (inputGeneration == lastGeneration)
                        {
                            // note and log but still deliver Char
                            AsyncFileLogger.error("[dataToEngine][playerInput] processFreshInputByType mode '" + mode + "'" +
                                    " processInputCallCount " + processCallCount +
                                    ", ditching keystroke, already sent input this generation. Waiting on incoming from Interpreter Engine?" +
                                    " gen " + lastGeneration + " ugen " + updateGeneration + " win " + inputWindowId + " tagz: " + "~Input_Char");

                            if (InputOptions.tapToAdvance)
                            {
                                returnCode = -20;
                                return returnCode;
                            }
                        }


                        // A stanza start later than its end is read as engine output still
                        // arriving; start 5000 and end 4200 log an elapsed time of 800. Only
                        // swipeEnabled turns this case into a rejection.
                        if (EchoState.interpreter.stanzaStartTime > EchoState.interpreter.stanzaEndTime)
                        {
                            long elapsedStart = EchoState.interpreter.stanzaStartTime - EchoState.interpreter.stanzaEndTime;
                            AsyncFileLogger.error("[dataToEngine][playerInput] processFreshInputByType mode '" + mode + "'" +
                                    " processInputCallCount " + processCallCount +
                                    ", ditching keystroke, detected incoming new stanza incoming from engine?" +
                                    " gen " + lastGeneration + " ugen " + updateGeneration + " win " + inputWindowId
                                    + " elapsed " + elapsedStart + " tagz: " + "~Input_Char");

                            if (InputOptions.swipeEnabled)
                            {
                                returnCode = -21;
                                return returnCode;
                            }
                        }


                        // Set only after both checks pass, so a rejected char leaves the previous
                        // generation in place.
                        lastGeneration = inputGeneration;

                        break;
                    }

                    // Line input has no generation or stanza check and leaves lastGeneration
                    // alone, so every line in one generation is sent.
                    case 2:
                    {
                        lastLineText = text;
                        mode = "line";
                        break;
                    }

                    case 3:
                    {
                        mode = "hyperlink";

                        // With hyperlinkToInputWindow off, a known window supplies its own inputGeneration
                        // and id. Otherwise the current generation and input window are kept.
                        if (!Settings.hyperlinkToInputWindow)
                        {
                            WindowState findWin = EngineObjectTable.findById(windowId);
                            if (findWin != null)
                            {
                                inputGeneration = findWin.inputGeneration;

                                AsyncFileLogger.debug("[glkHyper] got param glkWindowId " + windowId + " xref inputGeneration " + inputGeneration);

                                inputWindowId = windowId;

                                // redundant
                                mode = "hyperlink";
                            }
                            else
                            {
                                AsyncFileLogger.debug("[glkHyper] got param glkWindowId " + windowId + " HOWEVER< using inputGeneration " + inputGeneration + " inputWindow " + inputWindowId);

                                // redundant
                                mode = "hyperlink";
                            }
                        }

                        break;
                    }

                    case 4:
                    {
                        mode = "timer";

                        inputGeneration = EchoState.interpreter.generation;
                        // A second timer input in the same generation is rejected only while
                        // TimerFlags.timerPending is set.
                        if (inputGeneration == lastGeneration && TimerFlags.timerPending)
                        {
                            long elapsedTimerStart = EchoState.interpreter.stanzaStartTime - EchoState.interpreter.stanzaEndTime;
                            long lastSendElapsed = System.currentTimeMillis() - lastSentTime;

                            AsyncFileLogger.error("[glkTimer][dataToEngine][playerInput] processFreshInputByType mode '" + mode + "'" +
                                    " processInputCallCount " + processCallCount +
                                    ", already sent keystroke this generation. Waiting on incoming from Interpreter Engine?" +
                                    " gen " + lastGeneration + " ugen " + updateGeneration + " win " + inputWindowId + " elapsed " + elapsedTimerStart +
                                    " last: '" + lastPayload + "' lastSendElapsed " + lastSendElapsed);


                            returnCode = -30;
                            return returnCode;
                        }
                        else
                        {
                            // While a stanza is under way, engineStanza rejects timer input
                            // outright with -31. Otherwise the input is rejected with -32 only if
                            // the stanza started under 1000 ms ago and a timer is still pending:
                            // 400 ms after the start gives -32, while 1500 ms passes.
                            if (EchoState.interpreter.stanzaStartTime > EchoState.interpreter.stanzaEndTime)
                            {
                                long elapsedTimerStanza = System.currentTimeMillis() - EchoState.interpreter.stanzaStartTime;
                                long elapsedStart = EchoState.interpreter.stanzaStartTime - EchoState.interpreter.stanzaEndTime;

                                if (TimerFlags.engineStanza)
                                {
                                    AsyncFileLogger.error("[glkTimer][dataToEngine][playerInput] processFreshInputByType mode '" + mode + "'" +
                                            " processInputCallCount " + processCallCount +
                                            ", ditching Timer response, detected incoming new stanza incoming from engine?" +
                                            " gen " + lastGeneration + " ugen " + updateGeneration + " win " + inputWindowId
                                            + " start since end " + elapsedStart
                                            + " timeElapsedHolding " + elapsedTimerStanza);

                                    returnCode = -31;

                                    return returnCode;
                                }
                                else if (elapsedTimerStanza < 1000 &&
                                        TimerFlags.timerPending)
                                {
                                    AsyncFileLogger.error("[glkTimer][dataToEngine][playerInput] BELOW 1000L processFreshInputByType mode '" + mode + "'" +
                                            " processInputCallCount " + processCallCount +
                                            ", ditching Timer response, detected incoming new stanza incoming from engine?" +
                                            " gen " + lastGeneration + " ugen " + updateGeneration + " win " + inputWindowId
                                            + " start since end " + elapsedStart
                                            + " timeElapsedHolding " + elapsedTimerStanza);

                                    returnCode = -32;
                                    return returnCode;
                                }
                            }
                        }

                        AsyncFileLogger.stripPackage("[glkTimer][EXTREME_Check] timer got this far");

                        // Accepted timer input updates lastGeneration just as char input does, so
                        // a later char in the same generation counts as a repeat.
                        lastGeneration = inputGeneration;
                        break;
                    }
                }


                // NOTE this is the payload to engine
                String payload = "";

                // With skipPayloadJson on, no JSON is built and an empty payload is still posted.
                if (!InputOptions.skipPayloadJson)
                {
                    JSONObject coreObject = new JSONObject();

                    try
                    {
                        coreObject.put("type", mode);
                        coreObject.put("gen", inputGeneration);
                        coreObject.put("window", inputWindowId);
                        // The value depends on the type: text for types 1, 2 and 5, glkvalue for
                        // type 3, and none for timer. For example, submitLine("look\n") in
                        // generation 12 with input window 4 gives type "line", gen 12, window 4
                        // and value "look".
                        switch (dataToEngineType)
                        {
                            case 1:
                            case 2:

                            case 5:
                                coreObject.put("value", text);
                                break;

                            case 3:
                                coreObject.put("value", glkvalue);
                                break;
                        }
                    }
                    catch (JSONException ex)
                    {
                        // When a put fails, the payload is still built from the keys added before
                        // it, and it is still posted.
                        AsyncFileLogger.error("JSONException formulating input", ex);
                    }

                    payload = coreObject.toString();
                }


                // Kept for the timer rejection log, which reports the last payload and how long
                // ago it was sent.
                lastPayload = payload;
                lastSentTime = System.currentTimeMillis();

                // Posted while Registry.lock is still held, so payloads are posted in the same
                // order in which the generation checks accepted them.
                EventBus.getDefault().post(new FileRefPromptEvent(payload, 0, inputWindowId, inputGeneration));

                returnCode = 1;
                return returnCode;
            }
        }

        // Reached only when the run-state check failed, so the value returned here is -1.
        return returnCode;
    }






    /**
     * Char input uses type 1 with no hyperlink value and window -1.
     */
    public int submitChar(String text)
    {
        return submitInput(text, null, 1,
                -1);
    }

    public int submitKeystroke(String text)
    {
        // Keystroke input uses type 5, which processInput treats just like char, including mode
        // "char" in the payload.
        return submitInput(text, null, 5,
                -1);
    }

    public int submitLine(String text)
    {
        // Every newline is removed, not only the last one, so "a\nb\n" becomes "ab".
        return submitInput(text.replace("\n", ""), null, 2,
                -1);
    }

    public int submitHyperlink(int value, int glkWindowId)
    {
        // Hyperlink input passes no text. The link value goes into the payload, and glkWindowId
        // may choose the generation and window.
        return submitInput(null, value, 3,
                glkWindowId);
    }

    // Names the callers use for the methods above.
    public int sendChar(String text) { return submitChar(text); }

    public int sendKey(String keyName) { return submitKeystroke(keyName); }

    public int sendHyperlink(int value, int glkWindowId) { return submitHyperlink(value, glkWindowId); }

    public int clickLink(int value, int glkWindowId) { return submitHyperlink(value, glkWindowId); }

    public int classify(CharSequence newText) { return handleEditText(newText); }

    public int send(String text) { return handleEditText(text); }

    public int write(String text) { return handleEditText(text); }






    /**
     * An input window with inputType 0 gets line handling; any other value gets char handling.
     * Returns -1 when there is no input window.
     */
    public int handleEditText(CharSequence newText)
    {
        int returnCode = 0;

        if (EchoState.interpreter.inputWindow != null)
        {
            if (EchoState.interpreter.inputWindow.inputType == 0)
            {
                if (BuildFlags.verboseInput)
                    AsyncFileLogger.debug( "[engineUnload][engineStop][playerInput] processAndroidEditTextLineInput");

                returnCode = handleLineEdit(newText);
            } else
            {
                if (BuildFlags.verboseInput)
                    AsyncFileLogger.debug( "[engineUnload][engineStop][playerInput] processAndroidEditTextCharInput");

                returnCode = handleCharEdit(newText);
            }
        } else
        {
            if (BuildFlags.verboseInput)
                AsyncFileLogger.error("[engineUnload][engineStop][playerInput] found glkWindowOneInput null");

            AsyncFileLogger.error("[playerInput] processAndroidEditText found glkWindowOneInput null");
            returnCode = -1;
        }

        return returnCode;
    }





    /**
     * Sends only the first character, so "yes" sends "y", and returns 3 whatever submitChar
     * returns, because submitInput has already reported any negative result. Empty text returns 0
     * and sends nothing.
     */
    private int handleCharEdit(CharSequence newText)
    {
        int returnCode = 0;


        if (newText.toString().length() > 0)
        {
            // single letter input expected here
            String firstChar = newText.toString().substring(0, 1);
            submitChar(firstChar);

            returnCode = 3;
        }
        else
         AsyncFileLogger.error("[dataToEngine][playerInput] processAndroidEditTextCharInput how did I get called when latestText.length is zero? '" + newText + "' vs. '" + newText.toString() + "'");

        return returnCode;
    }



    /**
     * Returns 1 for a local setting command and 2 for local help. Otherwise it returns 3 once a
     * line is sent, submitLine's negative code on rejection, or 0 for empty text or text without a
     * trailing newline.
     */
    protected int handleLineEdit(CharSequence newText)
    {
        int returnCode = 1;

        if (newText.toString().length() > 0)
        {
            AsyncFileLogger.debug("[dataToEngine][playerInput] Engine Input TextWatcher afterTextChange got '"
                    + newText.toString().replace("\n", "~~CR~~") + "' ~PID:" + android.os.Process.myPid());

            // only a completed line (ending in newline) is sent
            if (newText.charAt(newText.length() - 1) == '\n')
            {
                // The whole field text is passed on, so earlier lines go along with it, and
                // submitLine strips every newline: "go\nnorth\n" is sent as "gonorth".
                String line = newText.toString();
                AsyncFileLogger.stripPackage("[dataToEngine][playerInput] Engine Input TextWatcher afterTextChange got ENTER '"
                        + line.replace("\n", "~~CR~~") + "'");

                // local commands are handled here and never reach the engine
                switch (line)
                {
                    // Matching is exact and case-sensitive, including the trailing newline, so
                    // "Menu set on\n" goes to the engine as ordinary input.
                    case "menu set on\n":
                        Preferences.menuMode = 0;
                        return returnCode;
                    case "menu set off\n":
                        Preferences.menuMode = 2;
                        return returnCode;
                    case "empty lines on\n":
                        RenderOptions.suppressEmptyLines = false;
                        return returnCode;
                    case "local commands\n":
                    case "localhelp\n":
                        // The help text is appended to the output, and nothing reaches the engine.
                        Registry.textOutput.appendText("\nLocal commands: 'menu set on', 'menu set off', 'empty lines on', 'local commands'");
                        return 2;
                    default:
                        returnCode = submitLine(line);
                        if (returnCode < 0)
                        {
                            AsyncFileLogger.warn("[dataToEngine][playerInput] Engine Input TextWatcher afterTextChange got ENTER '"
                                    + line.replace("\n", "~~CR~~") + "' but ENCOUNTERED error returnCode " + returnCode);
                            return returnCode;
                        }
                        return 3;
                }
            }

            AsyncFileLogger.stripPackage("[dataToEngine][playerInput] processAndroidEditTextLineInput does not end with newline? '"
                    + newText + "' vs. '" + newText.toString() + "'");
        }
        else
            AsyncFileLogger.error("[dataToEngine][playerInput] processAndroidEditTextLineInput how did I get called when latestText.length is zero? '"
                    + newText + "' vs. '" + newText.toString() + "'");

        return 0;
    }
}
