/*
 * Turns RemGlk JSON messages from the engine into the shared window model in
 * EchoState.interpreter, then announces the new state on the EventBus. An update is read in a
 * fixed order: the window list, then each content item written through Registry.textOutput, then
 * the input requests. The input window, mode, generation and change count are then stored under
 * EchoState.lock, the timer is set or cancelled, and four events are posted. Windows are matched
 * by Glk id through find, which searches the list just stored.
 */
package com.selrino.thunderword.output;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;

import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.remglkjsonkeep.RemGlkStash;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.cloud.StoryOpeningRecord;
import com.selrino.thunderword.config.RenderOptions;
import com.selrino.thunderword.config.TimerFlags;
import com.selrino.thunderword.events.StoryErrorEvent;
import com.selrino.thunderword.keys.KeyEntry;
import com.selrino.thunderword.state.GenerationRecord;
import com.selrino.thunderword.window.FillWindow;
import com.selrino.thunderword.window.GlkWindow;
import com.selrino.thunderword.window.TextStyledChunk;
import com.selrino.thunderword.window.WindowState;
import com.selrino.thunderword.windowstate.EngineExitEvent;
import com.selrino.thunderword.windowstate.WindowList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads each RemGlk update from the engine into the window model (EchoState.interpreter:
 * glkWindows, inputWindow, generation, timerInterval) through TextOutput's styled-text
 * writer, then posts the events the story screens and the service wait for.
 */
public class RemGlkJsonParser extends OutputHandler {

    /** Glk style names in style-number order (the row index of a window's style tables). */
    public static final List<String> STYLES = Arrays.asList("normal", "emphasized", "preformatted",
            "header", "subheader", "alert", "note", "blockquote", "input", "user1", "user2");

    /** Input mode of the current request: 0 line, 1 char, -1 none. */
    private int inputMode = -1;

    /**
     * Timer ticks run on the main thread's looper, whatever thread delivered the update that set
     * the timer.
     */
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * The one live tick chain; setTimer removes it before posting a new one, so at most one chain
     * repeats.
     */
    private Runnable timerTick = null;

    /**
     * Synchronized on this parser, so two calls of handleJson never overlap.
     */
    @Override
    public synchronized void handleJson(JSONObject json) {
        switch (json.optString("type")) {
            case "update":
                onJsonUpdate(json);
                break;
            case "error":
                // RemGlk's own error report: shown and counted as a native engine error
                EventBus.getDefault().post(new KeyEntry(1, json.optString("message"), json.toString()));
                break;
            default:
                // Any type other than update or error, a missing one included, is reported whole
                // as error text.
                Registry.textOutput.reportError(json.toString());
                break;
        }
    }

    /**
     * Windows come first because find searches the list they produce, so content or input for a
     * window that is new in this update finds it. changeCount adds one for a window list and one
     * per matched content item, so a window list plus two matched items gives 3.
     */
    @Override
    public void onJsonUpdate(JSONObject update) {
        // An update without gen keeps the generation already stored, so the events below repeat
        // it.
        long gen = update.optLong("gen", EchoState.interpreter.generation);
        int changeCount = 0;

        JSONArray windows = update.optJSONArray("windows");
        if (windows != null) {
            // A present list replaces the old one even when it is empty; an update without windows
            // leaves the old list in place.
            EchoState.interpreter.glkWindows = readWindows(windows);
            // windows revised: the story screens lay them out again
            EchoState.interpreter.windowsRevised = true;
            changeCount++;
        }

        JSONArray content = update.optJSONArray("content");
        if (content != null) {
            for (int i = 0; i < content.length(); i++) {
                JSONObject item = content.optJSONObject(i);
                // Null items and items naming an id that is not in the current list are skipped
                // and not counted.
                WindowState win = item == null ? null : find(item.optInt("id", -1));
                if (win != null) {
                    readContent(win, item);
                    changeCount++;
                }
            }
        }

        // a run's first update (gen 1): the buffer window's opening text goes to the cloud story records
        if (gen == 1 && StateHolder.runState.storyHash != null) {
            for (WindowState win : EchoState.interpreter.glkWindows) {
                if (win.type == 3) {
                    EventBus.getDefault().post(new StoryOpeningRecord(StateHolder.runState.storyHash, win.win, win.builder.toString()));
                    break;
                }
            }
        }

        // input requests: the line or char request becomes the input window (no list: unchanged)
        WindowState inputWindow = null;
        // A request whose type is neither line nor char is a fallback; the first one found is kept
        // and used only when no line or char request exists.
        WindowState linkWindow = null;
        JSONArray input = update.optJSONArray("input");
        if (input != null) {
            for (int i = 0; i < input.length(); i++) {
                JSONObject request = input.optJSONObject(i);
                WindowState win = request == null ? null : find(request.optInt("id", -1));
                if (win == null) {
                    continue;
                }
                // Each matched request updates its window's fields, even after an earlier request
                // became the input window; a request without gen takes the update's.
                win.inputGeneration = request.optLong("gen", gen);
                // The position is read only when xpos is given, so a request without it keeps the
                // earlier position; a missing ypos then reads as 0.
                if (request.has("xpos")) {
                    win.inputXpos = request.optInt("xpos");
                    win.inputYpos = request.optInt("ypos");
                }
                String type = request.optString("type");
                if (type.equals("line") || type.equals("char")) {
                    win.inputType = type.equals("line") ? 0 : 1;
                    if (inputWindow == null) {
                        inputWindow = win;
                    }
                } else if (linkWindow == null) {
                    linkWindow = win;
                }
            }
        }

        // Held so that code which also locks EchoState.lock reads the input window, mode,
        // generation and change count as one set.
        synchronized (EchoState.lock) {
            if (input != null) {
                // With an input list, an empty one included, the requests replace the old input
                // window; an empty list leaves none and mode -1.
                EchoState.interpreter.inputWindow = inputWindow != null ? inputWindow : linkWindow;
                inputMode = inputWindow != null ? inputWindow.inputType : -1;
            } else if (EchoState.interpreter.inputWindow != null && find(EchoState.interpreter.inputWindow.win) == null) {
                EchoState.interpreter.inputWindow = null;
                inputMode = -1;
            }
            // The generation is stored even when nothing changed, so a later update without gen
            // reuses it.
            EchoState.interpreter.generation = gen;
            EchoState.remGlkGeneration = gen;
            EchoState.interpreter.changeCount = changeCount;
        }

        // No timer key leaves the running timer alone; a null value cancels it, and a number
        // restarts it with that many milliseconds.
        if (update.has("timer")) {
            setTimer(update.isNull("timer") ? null : update.optInt("timer"), gen);
        }

        AsyncFileLogger.info("[dataFromEngine][RemGlk] update gen " + gen + " windows " + EchoState.interpreter.glkWindows.length + " changed " + changeCount + " input " + EchoState.interpreter.inputWindow);

        EventBus.getDefault().post(new WindowList(EchoState.interpreter.glkWindows));
        // The tickle carries the input window's id or -1, then 1, the generation, and 1 when
        // changeCount is above 0, otherwise 2. An update that only moves the input request
        // therefore sends 2.
        EventBus.getDefault().post(new EventOutputNewFrameTickle(
                EchoState.interpreter.inputWindow == null ? -1 : EchoState.interpreter.inputWindow.win,
                1, gen, changeCount > 0 ? 1 : 2));
        EventBus.getDefault().post(new GenerationRecord(gen, inputMode, changeCount));
        EventBus.getDefault().post(new EngineExitEvent(-1, 200));

        // The engine waits for a file name: the story screen's picker answers (StoryErrorEvent).
        JSONObject special = update.optJSONObject("specialinput");
        // Only the fileref_prompt type of special input raises the picker event.
        if (special != null && special.optString("type").equals("fileref_prompt")) {
            EventBus.getDefault().post(new StoryErrorEvent());
        }
    }

    /**
     * Linear search by Glk id over the current list; it returns the first match or null, so
     * duplicate ids resolve to the earlier window.
     */
    private WindowState find(int id) {
        for (WindowState win : EchoState.interpreter.glkWindows) {
            if (win.win == id) {
                return win;
            }
        }
        return null;
    }

    /**
     * The update's window list replaces the current one; a window that stays keeps its text,
     * views and images.
     */
    private WindowState[] readWindows(JSONArray windows) {
        // Only windows named in this update end up in the result, in the update's order; null
        // entries are skipped.
        ArrayList<WindowState> list = new ArrayList<>();
        for (int i = 0; i < windows.length(); i++) {
            JSONObject entry = windows.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            // A missing id reads as 0, both in this lookup and when a new window is given its id.
            WindowState win = find(entry.optInt("id"));
            if (win == null) {
                win = new WindowState();
                win.win = entry.optInt("id");
            }
            // Type codes are grid 4, graphics 5 and buffer 3; any other or missing type gives 2,
            // which readContent leaves without content.
            switch (entry.optString("type")) {
                case "grid":
                    win.type = 4;
                    break;
                case "graphics":
                    win.type = 5;
                    break;
                case "buffer":
                    win.type = 3;
                    break;
                default:
                    win.type = 2;
                    break;
            }
            win.rock = entry.optInt("rock");
            win.marginLeft = entry.optInt("left");
            win.marginTop = entry.optInt("top");
            win.width = entry.optInt("width");
            win.height = entry.optInt("height");
            if (win.type == 4) {
                int gridHeight = entry.optInt("gridheight");
                // Grid rows are rebuilt only when absent or when the height changes, which drops
                // their text; the same height keeps them. A grid going from 2 to 3 rows gets three
                // new empty lines and chunk lists.
                if (win.lines == null || win.gridHeight != gridHeight) {
                    win.gridHeight = gridHeight;
                    win.lines = new SpannableStringBuilder[gridHeight];
                    win.chunks = new ArrayList[gridHeight];
                    for (int line = 0; line < gridHeight; line++) {
                        win.lines[line] = new SpannableStringBuilder();
                        win.chunks[line] = new ArrayList<>();
                    }
                }
            }
            list.add(win);
        }
        return list.toArray(new WindowState[0]);
    }

    private void readContent(WindowState win, JSONObject item) {
        switch (win.type) {
            case 3:
                if (item.optBoolean("clear")) {
                    // Builder and pending chunks are cleared together under the lock, so a reader
                    // holding it never sees one cleared without the other.
                    synchronized (EchoState.lock) {
                        win.builder.clear();
                        // the story screens draw a buffer from its chunks: a cleared window shows none of the old ones
                        win.pendingChunks.clear();
                    }
                    win.clearActiveChunks();
                }
                JSONArray text = item.optJSONArray("text");
                for (int p = 0; text != null && p < text.length(); p++) {
                    JSONObject paragraph = text.optJSONObject(p);
                    JSONArray runs = paragraph == null ? null : paragraph.optJSONArray("content");
                    // An empty paragraph is dropped only when suppressEmptyLines is set; otherwise
                    // it still yields a line break.
                    if (runs == null || runs.length() == 0) {
                        if (RenderOptions.suppressEmptyLines) {
                            continue;
                        }
                    }
                    // A paragraph not marked append starts a new line, except as the window's
                    // first text, so no break is put before the first text; the newline uses style
                    // 0 and no link.
                    if (!paragraph.optBoolean("append") && win.builder.length() > 0) {
                        Registry.textOutput.appendStyledText(win, "\n", 0, 0, 0, -1);
                    }
                    writeRuns(win, runs, 0);
                }
                break;
            case 4:
                JSONArray lines = item.optJSONArray("lines");
                for (int l = 0; lines != null && l < lines.length(); l++) {
                    JSONObject line = lines.optJSONObject(l);
                    int lineIndex = line.optInt("line");
                    if (lineIndex < 0 || lineIndex >= win.gridHeight) {
                        continue;
                    }
                    // an empty line still starts fresh at position 0
                    Registry.textOutput.appendStyledText(win, "", 0, lineIndex, 0, -1);
                    writeRuns(win, line.optJSONArray("content"), lineIndex);
                }
                // The grid is rebuilt once, after all lines are written, and not at all for a grid
                // of height 0.
                if (win.gridHeight > 0) {
                    Registry.textOutput.rebuildTextGrid(win);
                }
                break;
            case 5:
                JSONArray draw = item.optJSONArray("draw");
                for (int d = 0; draw != null && d < draw.length(); d++) {
                    JSONObject op = draw.optJSONObject(d);
                    switch (op.optString("special")) {
                        case "image":
                            // The operation's x and y place the image; a missing one reads as 0.
                            win.windowBlocks.add(image(op, op.optInt("x"), op.optInt("y")));
                            break;
                        case "fill":
                            FillWindow fill = new FillWindow();
                            fill.fillColor = op.has("color") ? Color.parseColor(op.optString("color")) : Color.WHITE;
                            if (!op.has("x")) {
                                // a fill of the whole window erases what was drawn before
                                win.windowBlocks.clear();
                            }
                            fill.left = op.optInt("x");
                            fill.top = op.optInt("y");
                            // Missing x or y read as 0, and missing width or height default to the
                            // window's size. A fill that gives only a color therefore covers the
                            // whole window at 0,0, after all earlier blocks are cleared.
                            fill.width = op.optInt("width", win.width);
                            fill.height = op.optInt("height", win.height);
                            win.windowBlocks.add(fill);
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Text runs of one paragraph or grid line; the first run of a grid line was started at
     * position 0 by the caller. Inline images become image chunks.
     */
    private void writeRuns(WindowState win, JSONArray runs, int lineIndex) {
        // Each run is written at position r + 1, so position 0 stays with the caller's opening
        // write; the second run of a line goes at 2.
        for (int r = 0; runs != null && r < runs.length(); r++) {
            JSONObject run = runs.optJSONObject(r);
            if (run == null) {
                continue;
            }
            // An image run adds two characters to the builder under the lock, then an image chunk
            // placed at 0,0, with no style or link.
            if (run.optString("special").equals("image")) {
                TextStyledChunk chunk = new TextStyledChunk(image(run, 0, 0));
                synchronized (EchoState.lock) {
                    win.builder.append("AB");
                }
                win.addChunk(chunk);
                continue;
            }
            // An unknown style name gives -1, which max turns into 0, so "user2" gives 10 and
            // "bold" gives 0.
            int style = Math.max(0, STYLES.indexOf(run.optString("style", "normal")));
            int link = run.has("hyperlink") ? run.optInt("hyperlink") : -1;
            Registry.textOutput.appendStyledText(win, run.optString("text"), style, lineIndex, r + 1, link);
        }
    }

    /** Image block: left/top hold the size, right/bottom the position (as the arranger reads them). */
    private GlkWindow image(JSONObject op, int x, int y) {
        GlkWindow image = new GlkWindow();
        image.glkId = op.optInt("image");
        image.file = op.optString("url");
        image.left = op.optInt("width");
        image.top = op.optInt("height");
        image.right = x;
        image.bottom = y;
        return image;
    }

    /**
     * A RemGlk timer request (ms, null cancels): while it runs, each tick sends timer input unless
     * the timer is switched off (control panel or story menu).
     */
    private void setTimer(final Integer interval, long gen) {
        // Interval and generation are stored first, for a cancel too, and the generation is cast
        // to int.
        EchoState.interpreter.timerInterval = interval;
        EchoState.interpreter.timerGeneration = (int) gen;
        TimerFlags.timerPending = interval != null;
        // The old tick chain is removed first, so a new request or a cancel never leaves two
        // chains running.
        if (timerTick != null) {
            timerHandler.removeCallbacks(timerTick);
            timerTick = null;
        }
        if (interval == null) {
            return;
        }
        timerTick = new Runnable() {
            @Override
            public void run() {
                // The tick posts itself again even while the flags block input, so timer input
                // resumes once they are cleared, with no new request. With 500 ms the first submit
                // comes at 500 and then every 500.
                if (!TimerFlags.timerDisabled && !TimerFlags.timersStopped) {
                    Registry.playerInput.submitInput(null, null, 4, -1);
                }
                timerHandler.postDelayed(this, interval);
            }
        };
        timerHandler.postDelayed(timerTick, interval);
    }

    /**
     * An engine report is logged, stashed with 1 and its type, and then shown through the error
     * report.
     */
    @Override
    public void add(JSONObject report) {
        AsyncFileLogger.error("[dataFromEngine] engine report " + report);
        RemGlkStash.createAndStash(1, report.optString("type"), "", report.toString());
        Registry.textOutput.reportError(report.toString());
    }

    @Override
    public void store(int index, String text) {
        RemGlkStash.createAndStash(0, String.valueOf(index), "", text);
    }
}
