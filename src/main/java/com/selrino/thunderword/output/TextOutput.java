/*
 * Turns engine output into three kinds of app state, announcing most changes on the EventBus.
 * Plain story text, a scratch buffer, a title, status and error strings are kept as fields, and
 * their setters stamp lastUpdateTime and post EngineExitEvent codes. appendStyledText builds
 * styled spans from a window's per-style hint tables, writes them into that window's builder or
 * grid rows under EchoState.lock, and mirrors them to the web page through postWebOutput.
 * appendLine and enqueue gather raw engine lines into stanzas that end at a blank line; each
 * stanza is posted as NameKey and TextKey and parsed as JSON for Registry.outputHandler, while
 * collectOutput keeps payloads under 1-based counts.
 */
package com.selrino.thunderword.output;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.helperlib.text.HexDumpUtil;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.EchoState.BridgeSpot;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.config.DebugFlags;
import com.selrino.thunderword.config.RenderFlags;
import com.selrino.thunderword.windowstate.EngineExitEvent;
import com.selrino.thunderword.keys.NameKey;
import com.selrino.thunderword.keys.TextKey;
import com.selrino.thunderword.image.EngineObjectTable;
import com.selrino.thunderword.window.TextStyledChunk;
import com.selrino.thunderword.window.WindowState;

import com.selrino.apphelpersa.events.DebugOutputEvent;
import com.selrino.webinterface.webserving.OutputTextEvent;
import com.selrino.webinterface.webserving.StyledOutputEvent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class TextOutput {

    /**
     * 1 (set when an engine starts): the stdout reader hands each engine line to enqueue.
     */
    public int mode = 0;

    /**
     * Plain story text: appendText and its aliases add to it, setText replaces it, and getText and
     * getStoryText both return it.
     */
    private String text = "";

    /**
     * Scratch text kept apart from text; only appendBuffer, clearBuffer and getBuffer touch it.
     */
    private String buffer = "";

    /**
     * Each append posts EngineExitEvent(-1, 100) and a DebugOutputEvent that carries only the new
     * piece, not the whole text.
     */
    public void appendText(String addition) {

        text += addition;
        lastUpdateTime = System.currentTimeMillis();

        EventBus.getDefault().post(new EngineExitEvent(-1, 100));
        EventBus.getDefault().post(new DebugOutputEvent(1, addition));
    }

    /**
     * Posts code 110, where appendText posts 100, so a listener can tell the two kinds of change
     * apart.
     */
    public void appendBuffer(String addition) {
        buffer += addition;
        lastUpdateTime = System.currentTimeMillis();

        EventBus.getDefault().post(new EngineExitEvent(-1, 110));
    }

    /**
     * Posts code 120 after emptying the buffer.
     */
    public void clearBuffer() {
        buffer = "";
        lastUpdateTime = System.currentTimeMillis();

        EventBus.getDefault().post(new EngineExitEvent(-1, 120));
    }

    /**
     * Always passes lineIndex 0, posInLine 0 and clickTarget -1, so the text gets no link, and in
     * a grid window it restarts row 0 and clears the builder.
     */
    public void printStyled(int winId,
                            String text,
                            int textStyle
            ) {
        WindowState stywin = EngineObjectTable.findById(winId);

        appendStyledText(stywin, text, textStyle, 0,0, -1);
    }

    /**
     * Incremented on every call, including calls for window types that get no output; the shown
     * code reads it only for the style log.
     */
    public int styledChunkCount = 0;
    /**
     * Builds one SpannableString from text using style row styleTypeIndex, which must index rows
     * of hintValues (and hintSet) having at least 10 entries. Text buffers (type 3) append to
     * stywin.builder. Text grids (type 4) place it at lineIndex/posInLine. Other window types get
     * no output. A negative clickTarget means no hyperlink.
     */
    public void appendStyledText(WindowState stywin,
                                 String text,
                                 int styleTypeIndex,
                                 int lineIndex, int posInLine,
                                 int clickTarget) {

        lastUpdateTime = System.currentTimeMillis();

        // Only text with non-whitespace marks the window dirty, but whitespace-only text is still
        // styled and stored below.
        if (text.trim().length() > 0)
            stywin.dirty = true;

        String actionLog = "";

        // An alias to the window's own builder, not a copy, so every edit to sb goes under
        // EchoState.lock.
        SpannableStringBuilder sb = stywin.builder;

        SpannableString spannable = new SpannableString(text);

        // A plain record kept alongside the spans; it gets the same colours and styles and goes
        // into the window's chunk list.
        TextStyledChunk styledChunk = new TextStyledChunk(text);

        actionLog += "style_" + styleTypeIndex + " ";

        // "%06X" plus parseColor yields an opaque color, e.g. 0x336699 becomes "#336699" and then
        // 0xFF336699. A colour hint that is not set (hintSet 0) leaves the view's own text
        // colour (black = unset) and no background (transparent).
        boolean fgSet = stywin.hintSet[styleTypeIndex][7] == 1;
        boolean bgSet = stywin.hintSet[styleTypeIndex][8] == 1;
        int fgColor = fgSet ? Color.parseColor(String.format("#%06X",stywin.hintValues[styleTypeIndex][7])) : Color.BLACK;
        int bgColor = bgSet ? Color.parseColor(String.format("#%06X",stywin.hintValues[styleTypeIndex][8])) : Color.TRANSPARENT;

        // style 11 takes its colors from the active z-colors
        if (styleTypeIndex == 11) {

            actionLog += " inlinecolor["+BridgeSpot.zcolor_active_fg + ", " + BridgeSpot.zcolor_active_bg + "] ";
            // -2 means no active colour, and the hint colours stay. For example, an active fg of
            // 0x00FF00 with a bg of -2 gives green text on white.
            if (BridgeSpot.zcolor_active_fg != -2) {
                try {
                    fgColor = Color.parseColor(String.format("#%06X", BridgeSpot.zcolor_active_fg));
                } catch (IllegalArgumentException e) {

                    Log.e("InterpreterOutput", "BridgeSpot.zcolor_active_fg failed, out of range " + BridgeSpot.zcolor_active_fg + " using Green");

                    fgColor = 0xFF00FF00; // Green
                }
                // Setting an active fg also forces a white background, which the block below
                // replaces when an active bg is present too.
                bgColor = 0xFFFFFFFF;
                fgSet = true;
                bgSet = true;
            }

            if (BridgeSpot.zcolor_active_bg != -2) {
                try
                {
                    bgColor = Color.parseColor(String.format("#%06X", BridgeSpot.zcolor_active_bg));
                } catch (IllegalArgumentException e) {
                    Log.e("InterpreterOutput", "BridgeSpot.zcolor_active_bg failed, out of range " + BridgeSpot.zcolor_active_bg + " using DKRGRAY");
                    bgColor = 0xFF444444;
                }
                bgSet = true;
            }

        }

        // Reverse is read from hintValues alone, without checking hintSet. For example, a set fg
        // of 0xFF336699 with no bg becomes white text on 0xFF336699; with no fg, the new
        // background is Color.BLACK.
        if (stywin.hintValues[styleTypeIndex][9] == 1) {
            actionLog += "R[" + fgColor + ", " + bgColor + "] ";
            // swap foreground for background
            int tempFgColor = fgColor;
            fgColor = bgSet ? bgColor : Color.WHITE;
            bgColor = tempFgColor;
            fgSet = true;
            bgSet = true;
        }

        // Each hint index from 0 to 9 is visited once, and each adds its own span, so the order of
        // the cases does not change the result.
        for (int index = 0; index<10; index++) {

            switch (index) {

                case 7: { // foreground color
                    // With colours disabled, neither the chunk nor the spannable gets a colour, so
                    // the view's defaults apply; continue and break have the same effect here.
                    if (RenderFlags.colorsDisabled) {
                        continue;
                    }

                    styledChunk.setForegroundColor(fgColor);
                    // The chunk always records a colour, BLACK or TRANSPARENT when the hint is
                    // unset, but a span is added only when the colour was set.
                    if (fgSet)
                        spannable.setSpan(new ForegroundColorSpan(fgColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    actionLog += index + "[" + fgColor + "] ";
                    break;
                }
                case 8: // background color
                    if (RenderFlags.colorsDisabled)
                        break;

                    styledChunk.setBackgroundColor(bgColor);
                    if (bgSet)
                        spannable.setSpan(new BackgroundColorSpan(bgColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    actionLog += index + "[" + bgColor + "] ";

                    break;

                case 4: // bold
                    if (stywin.hintValues[styleTypeIndex][4] == 1) {
                        styledChunk.addStyle(Typeface.BOLD);
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        actionLog += index + "[" + stywin.hintValues[styleTypeIndex][4] + "] ";
                    }
                    break;

                case 5: // italic
                    if (stywin.hintValues[styleTypeIndex][5] == 1) {
                        styledChunk.addStyle(Typeface.ITALIC);
                        spannable.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        actionLog += index;
                    }
                    break;

                // Grid windows are always monospace. Other windows are monospace only when
                // hintSet is 1 and hintValues is 0 at index 6.
                case 6: // monospace
                    if (text.contains("Science")) {
                        AsyncFileLogger.debug("[styleHint][monospace] checking hints: '" + text + "' styleTypeIndex " + styleTypeIndex + " hint " + index + " set " + stywin.hintSet[styleTypeIndex][index] + " hint val " + stywin.hintValues[styleTypeIndex][index]);
                    }
                      boolean isParsedTypeMonospace = false;
                        if (stywin.type == 4)
                            isParsedTypeMonospace = true;

                        if (stywin.hintSet[styleTypeIndex][6] == 1) {
                            if (stywin.hintValues[styleTypeIndex][6] == 0) {
                                isParsedTypeMonospace = true;
                            }
                        }
                        if (isParsedTypeMonospace) {
                            styledChunk.addStyle(4);
                            spannable.setSpan(new TypefaceSpan("monospace"), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            actionLog += index;
                        }
                    break;

                case 9:
                    // reverse is handled above
                    break;

                case 0:
                    // Hints 0 and 1 both produce the same BulletSpan with a gap of 2, so either
                    // one indents the text the same way.
                    if (stywin.hintValues[styleTypeIndex][0] == 1) {
                        spannable.setSpan(new BulletSpan(2), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        actionLog += index;
                    }
                    break;

                case 1:
                    if (stywin.hintValues[styleTypeIndex][1] == 1) {
                        spannable.setSpan(new BulletSpan(2), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        actionLog += index;
                    }
                    break;

                case 2: // alignment
                    // Only value 3 is handled and gives ALIGN_OPPOSITE; any other value leaves the
                    // default alignment.
                    switch (stywin.hintValues[styleTypeIndex][2]) {
                        case 3:
                            spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            actionLog += index;
                            break;
                    }
                    break;

                case 3: // font size, not applied to text grids
                    if (stywin.type != 4) {
                        if (stywin.hintValues[styleTypeIndex][3] != 0) {
                            styledChunk.addStyle(8);
                            // using relative size: normal with +/-
                            float relSize = 1f + (((float)stywin.hintValues[styleTypeIndex][3]-1f) * .15f);
                            spannable.setSpan(new RelativeSizeSpan(relSize), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            actionLog += index + "[" + relSize + "] ";
                        }
                        break;
                    }
            }

        }
        styledChunkCount++;

        if (DebugFlags.logStyleActions) {
            Log.v("InterpreterOutput", "textOut actionLog " + stywin.toString() + ": " + actionLog + " styledChunk " + styledChunkCount + " '" + text.replaceAll("\n","") + "'");
        }

        // The link span covers the whole chunk, and the chunk records the same link id and window
        // id for the web side.
        if (clickTarget >= 0) {
            if (DebugFlags.logHyperlinks)
                Log.i("InterpreterOutput", "[glkHyper] uniqueClickableSpan Glk hyperLink on text: '" + text + "'");

            // Copied into finals so the anonymous span keeps the values of this call.
            final int glkWinId = stywin.win;
            final int linkId = clickTarget;

            ClickableSpan uniqueClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (DebugFlags.logHyperlinks)
                        Log.d("InterpreterOutput", "[glkHyper] uniqueClickableSpan hyperLink click " + linkId + " glkWinId " + glkWinId);

                    Toast.makeText(view.getContext(), "Glk HyperLink click, story index " + linkId + " glkWinId " + glkWinId, Toast.LENGTH_SHORT).show();

                    // A click sends the story's link index and the window id back through
                    // Registry.playerInput.
                    Registry.playerInput.sendHyperlink(linkId, glkWinId);
                }
            };
            spannable.setSpan(uniqueClickableSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledChunk.setLinkTarget(linkId, glkWinId);
        }

        // Type 3 appends to the builder; type 4 places text by row; any other type only gets the
        // dirty flag and count above.
        switch (stywin.type) {
            case 3:
                synchronized (EchoState.lock) {
                    sb.append(spannable);
                }

                stywin.addChunk(styledChunk);
                // Style 0 carries the styled chunk, and the raw text is posted as well.
                postWebOutput(spannable, 0, text);

                if (DebugFlags.logAppends) {
                    Log.i("InterpreterOutput", "just appended to TextBuffer window " + stywin.toString()
                            + " '" + spannable.toString() + "'");
                }
                break;

            case 4:
                // A lineIndex at or past gridHeight is logged and dropped;
                // nothing is stored for it.
                if (lineIndex >= stywin.gridHeight) {
                    Log.e("InterpreterOutput", "RemGlk JSON sent me a Glk Window line index that's beyond range. " + posInLine + " windowHeight " + stywin.height + " gridHeight " + stywin.gridHeight);
                    break;
                }

                // posInLine 0 replaces the row's builder and chunk list, so a row must arrive
                // starting at position 0. A first chunk at any other position appends to whatever
                // lines[lineIndex] already holds.
                if (posInLine == 0) { // start of a new line

                    stywin.lines[lineIndex] = new SpannableStringBuilder();
                    stywin.chunks[lineIndex] = new ArrayList();
                }

                stywin.lines[lineIndex].append(spannable);
                stywin.chunks[lineIndex].add(styledChunk);

                // Set on every grid write, even when the text is blank.
                stywin.hasFocus = true;

                // When disabled, only lines and chunks are updated, and the builder waits for
                // rebuildTextGrid.
                if (!RenderFlags.gridBuilderDisabled) {

                    synchronized (EchoState.lock) {

                        try {
                            // Row 0 at position 0 clears the builder, and any later row at
                            // position 0 first adds "\n". The builder therefore matches the rows
                            // only when rows arrive in order from 0; rows 0 then 2 would join with
                            // a single newline.
                            if (posInLine == 0) {

                                if (lineIndex == 0)
                                    sb.clear();

                                if (lineIndex > 0) {
                                    sb.append("\n");
                                }

                            }

                            if (DebugFlags.logTextGrid) {
                                Log.d("InterpreterOutput", "TEXTGRID " + lineIndex + "/" + posInLine + ": '" + spannable + "'");
                                Log.d("InterpreterOutput", "TEXTGRID " + lineIndex + "/" + posInLine + ":  " + HexDumpUtil.toHex(spannable.toString(), 20));
                            }

                            sb.append(spannable);


                        } catch (ArrayIndexOutOfBoundsException e) {

                            // The chunk stays in lines and chunks even when the append to the
                            // builder fails.
                            Log.e("InterpreterOutput", "ArrayIndexOutOfBoundsException appending '" + spannable + "' to " + stywin.toString(), e);

                        } catch (IndexOutOfBoundsException e) {

                            Log.e("InterpreterOutput", "IndexOutOfBoundsException appending '" + spannable + "' to " + stywin.toString(), e);
                        }

                    }

                }

                SpannableStringBuilder grid;
                synchronized (EchoState.lock) {
                    // The copy is taken under the lock so the posted grid does not change when the
                    // builder is edited later.
                    grid = new SpannableStringBuilder(sb);
                }
                // Style 1 sends the whole grid, and null plain text means no OutputTextEvent for
                // grid writes.
                postWebOutput(grid, 1, null);

                if (DebugFlags.logAppends) {
                    Log.i("InterpreterOutput", "just appended to TextGrid window " + stywin.toString()
                            + " '" + spannable.toString() + "'");
                }
                break;
                
            default:
                break;
        }
    }

    /* story output for the web page: the styled chunk for OutputEventBridge (style 1 is the
       whole status grid) and the plain text the page keeps */
    private static void postWebOutput(CharSequence styled, int style, String plainText) {
        // The builder is copied again here, so a listener never holds the caller's object.
        StyledOutputEvent styledEvent = new StyledOutputEvent();
        styledEvent.styledText = new SpannableStringBuilder(styled);
        styledEvent.style = style;
        EventBus.getDefault().post(styledEvent);
        // Null skips the plain-text event, which only grid output passes.
        if (plainText != null) {
            OutputTextEvent textEvent = new OutputTextEvent();
            textEvent.text = plainText;
            EventBus.getDefault().post(textEvent);
        }
    }

    /* rebuilds the window's builder from its grid lines */
    public void rebuildTextGrid(WindowState window) {
        // Done under the lock so the builder is never seen half rebuilt. lines[0] is always
        // appended. The loop stops at the first null line, so any lines after a gap are left out,
        // and gridHeight bounds the count.
        SpannableStringBuilder sb = window.builder;

        synchronized (EchoState.lock) {
            // Clears and refills the shared builder in one locked block.
            sb.clear();

            sb.append(window.lines[0]);

            if (DebugFlags.logGridRebuild)
                Log.d("InterpreterOutput", "TextGrid lineIndex 0 of "
                    + window.gridHeight + " " + window.toString()
                        + " '" + window.lines[0] + "'");

            for (int lineIndex = 1; lineIndex < window.gridHeight; lineIndex++) {

                if (DebugFlags.logGridRebuild)
                    Log.d("InterpreterOutput", "TextGrid lineIndex " + lineIndex + " of "
                           + window.gridHeight + " '" + window.lines[lineIndex] + "'");

                if (window.lines[lineIndex] == null)
                    break;

                sb.append("\n");
                sb.append(window.lines[lineIndex]);
            }
        }
    }

    public String getBuffer() {
        return buffer;
    }

    private String title = "";
    /**
     * Stamped by every state-changing setter here, except setText.
     */
    private long lastUpdateTime = 0;
    /**
     * Posts code 310; updateTitle posts 300 after this one.
     */
    public void setTitle(String myTitle) {
        title = myTitle;
        lastUpdateTime = System.currentTimeMillis();

        EventBus.getDefault().post(new EngineExitEvent(-1, 310));
    }

    public String getTitle() {
        return title;
    }

    /**
     * No timestamp or event is produced, unlike appendText.
     */
    public void setText(String myText) { text = myText; }

    public String getText() { return text; }

    /**
     * Posts a TextKey with the message.
     */
    public void postMessage(String message) {
        EventBus.getDefault().post(new TextKey(message));
    }


    /**
     * Grows until clearCollected; getCollectedOutput returns this same list, not a copy.
     */
    private ArrayList<String> collectedOutput = new ArrayList<>();
    private int collectedCount = 0;
    private long lastCollectTime = 0;
    /**
     * Counts are 1-based: the first entry is stored under key 1. Only the first three entries are
     * logged. After clearCollected the count restarts, so the same outputHandler keys are stored
     * again.
     */
    public void collectOutput(String output) {
        collectedOutput.add(output);
        // The list size after the add is the count, so the first entry gets 1 and the tenth gets
        // 10.
        int cnt = collectedOutput.size();
        lastCollectTime = System.currentTimeMillis();
        collectedCount = cnt;
        if (collectedCount <= 3) {
            AsyncFileLogger.info ("COLLECTED STORY OUTPUT [" + cnt + "]: " + output);
        }

        // The count doubles as the store key, so after clearCollected keys restart at 1.
        Registry.outputHandler.store(cnt, output);
    }

    public ArrayList<String> getCollectedOutput() {
        return collectedOutput;
    }

    /**
     * setTitle has already posted 310 and stamped the time, so an update produces two events.
     */
    public void updateTitle(String newTitle) {
        setTitle(newTitle);

        EventBus.getDefault().post(new EngineExitEvent(-1, 300));
    }

    /**
     * lastCollectTime and the entries already in outputHandler are left untouched.
     */
    public void clearCollected() {
        collectedOutput.clear();
        collectedCount = 0;
    }

    /**
     * Holds the unfinished stanza, one line plus '\n' per line, and is guarded by synchronizing on
     * itself.
     */
    private final StringBuilder stanza = new StringBuilder();

    /**
     * Engine output, one or more lines. Lines gather into one RemGlk stanza until a blank line
     * ends it; the stanza then goes out to other apps (NameKey, TextKey) and to the RemGlk parser
     * (Registry.outputHandler). stanzaStartTime/stanzaEndTime mark a stanza still arriving.
     */
    public void appendLine(String output) {
        // With limit -1, trailing empties are kept: "a\n\nb" splits into "a", "", "b".
        String[] lines = output.split("\n", -1);
        // A trailing newline leaves one empty last element that is not a line: "a\n" gives ["a",
        // ""] and a count of 1, while "a\nb" counts 2 and treats "b" as complete.
        int count = output.endsWith("\n") ? lines.length - 1 : lines.length;
        for (int i = 0; i < count; i++) {
            String payload = null;
            synchronized (stanza) {
                // A whitespace-only line counts as blank and ends the stanza.
                if (lines[i].trim().length() > 0) {
                    if (stanza.length() == 0) {
                        // Stamped when the first line of a new stanza arrives.
                        EchoState.interpreter.stanzaStartTime = System.currentTimeMillis();
                    }
                    stanza.append(lines[i]).append('\n');
                } else if (stanza.length() > 0) {
                    payload = stanza.toString();
                    stanza.setLength(0);
                }
            }
            // Posting and parsing happen outside the lock, so listeners run without holding
            // stanza.
            if (payload != null) {
                // Both keys are posted before the parse, so a payload that is not JSON still
                // reaches them and only logs a warning.
                EventBus.getDefault().post(new NameKey(payload));
                postMessage(payload);
                try {
                    Registry.outputHandler.handleJson(new JSONObject(payload));
                } catch (JSONException e) {
                    // Newlines are replaced so the payload stays on one log line.
                    AsyncFileLogger.warn("[dataFromEngine] engine output is not RemGlk JSON: '" + payload.replace("\n", "~~CR~~") + "'");
                }
                // Stamped whether or not the JSON parsed.
                EchoState.interpreter.stanzaEndTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Adds the line end, so enqueue("") becomes "\n", counts one blank line and ends a pending
     * stanza.
     */
    public void enqueue(String line) {
        appendLine(line + "\n");
    }

    /**
     * Same as appendText, including both events it posts.
     */
    public void append(String addition) {
        appendText(addition);
    }

    public void showMessage(String message) {
        appendText(message);
    }

    public void log(String message) {
        appendText(message);
    }

    private String statusText = "";
    private String errorText = "";

    /**
     * Only writes to the file log; no field or event changes.
     */
    public void logStatus(String message) {
        AsyncFileLogger.info(message);
    }

    /**
     * Replaces the status text and posts the same code 100 as appendText.
     */
    public void flushStatus(String message) {
        statusText = message;
        lastUpdateTime = System.currentTimeMillis();
        EventBus.getDefault().post(new EngineExitEvent(-1, 100));
    }

    public void reportError(String message) {
        // Messages pile up, one per line, so getErrorText returns every reported error.
        errorText += message + "\n";
        lastUpdateTime = System.currentTimeMillis();
        EventBus.getDefault().post(new EngineExitEvent(-1, 100));
    }

    /**
     * Identical to reportError.
     */
    public void reportFailure(String message) {
        reportError(message);
    }

    /**
     * An engine payload that came back through TextKey: collected.
     */
    public void submit(String payload) {
        // Uses the same 1-based collection and store path as collectOutput.
        collectOutput(payload);
    }

    public String getStoryText() { return text; }

    public String getErrorText() { return errorText; }

    public String getStatusText() { return statusText; }
}
