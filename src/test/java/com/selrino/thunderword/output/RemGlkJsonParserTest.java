/*
 * Drives the RemGlk JSON parser through RemGlkFeed, which resets the shared engine-output statics
 * and feeds each update as two chunks plus a blank line. Each test then checks the window model
 * held in EchoState.interpreter and the events posted on the default EventBus. The test instance
 * subscribes to six event types and records them all in one list, so a test reads the newest event
 * of a type with last(). setUp resets before registering so that no earlier test's windows or
 * input request carry over, and tearDown unregisters so later tests do not collect into this
 * instance.
 */
package com.selrino.thunderword.output;

import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.config.Paths;
import com.selrino.thunderword.image.ImagePaths;
import com.selrino.thunderword.keys.FileRefPromptEvent;
import com.selrino.thunderword.keys.KeyEntry;
import com.selrino.thunderword.keys.NameKey;
import com.selrino.thunderword.state.GenerationRecord;
import com.selrino.thunderword.window.FillWindow;
import com.selrino.thunderword.window.GlkWindow;
import com.selrino.thunderword.window.WindowState;
import com.selrino.thunderword.windowstate.WindowList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RemGlk updates from the engine into the window model and the frame events the story screens draw from. */
@RunWith(RobolectricTestRunner.class)
public class RemGlkJsonParserTest {

    /**
     * Every subscribed event, in posting order; only the timer test clears it, so lookups must
     * search from the end to find the current state.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * The fully qualified name is needed because another WindowState, from the window package, is
     * imported for the per-window model that window() returns.
     */
    @Subscribe
    public void onEvent(com.selrino.thunderword.windowstate.WindowState frame) { events.add(frame); }

    @Subscribe
    public void onEvent(WindowList list) { events.add(list); }

    @Subscribe
    public void onEvent(GenerationRecord record) { events.add(record); }

    @Subscribe
    public void onEvent(NameKey stanza) { events.add(stanza); }

    @Subscribe
    public void onEvent(KeyEntry error) { events.add(error); }

    @Subscribe
    public void onEvent(FileRefPromptEvent input) { events.add(input); }

    @Before
    public void setUp() {
        RemGlkFeed.reset();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Scans backwards so the newest matching event wins; returns null when no event of that type
     * was posted, which the timer test relies on after clearing the list.
     */
    private <T> T last(Class<T> type) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (type.isInstance(events.get(i))) return type.cast(events.get(i));
        }
        return null;
    }

    /**
     * Looks a window up by its RemGlk id in the interpreter's current window array; null when the
     * last windows list did not include that id.
     */
    private WindowState window(int id) {
        for (WindowState w : EchoState.interpreter.glkWindows) if (w.win == id) return w;
        return null;
    }

    @Test
    public void engineUpdateFillsWindowsAndPostsFrameEvents() {
        RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE);

        WindowState grid = window(22);
        WindowState buffer = window(25);
        // The grid window (id 22) is expected as type 4 and the buffer (id 25) as type 3, and the
        // buffer's top of 36 becomes marginTop, just below the 36-pixel-high grid.
        assertEquals(4, grid.type);
        assertEquals(3, buffer.type);
        assertEquals(36, buffer.marginTop);
        assertEquals(468, buffer.height);
        assertEquals(2, grid.gridHeight);
        assertEquals(" West of House  Moves: 0\n[help]", grid.builder.toString());
        // the empty paragraph is left out (RenderOptions.suppressEmptyLines)
        assertEquals("ZORK\nYou are standing west of a house.", buffer.builder.toString());

        // The line request on window 25 makes the buffer the input window with inputType 0, while
        // the hyperlink request on the grid does not take that role; the char request in the next
        // test gives inputType 1.
        assertSame(buffer, EchoState.interpreter.inputWindow);
        assertEquals(0, buffer.inputType);
        assertEquals(1, EchoState.interpreter.generation);

        // The frame event is expected as the EventOutputNewFrameTickle subtype, carrying
        // generation 1, input window 25 and changed 1; an update that carries nothing but a
        // generation gives changed 2.
        com.selrino.thunderword.windowstate.WindowState frame = last(com.selrino.thunderword.windowstate.WindowState.class);
        assertTrue(frame instanceof EventOutputNewFrameTickle);
        assertEquals(1, frame.generation);
        assertEquals(25, frame.window);
        assertEquals(1, frame.changed);
        assertSame(EchoState.interpreter.glkWindows, last(WindowList.class).windows);
        // Status 0 goes with this line request; the next test expects 1 after a char request and
        // -1 once the input list is empty.
        assertEquals(0, last(GenerationRecord.class).status);
        // The raw stanza is also posted as a NameKey, beginning with exactly the text the engine
        // printed, newline included.
        assertTrue(last(NameKey.class).name.startsWith("{\"type\":\"update\",\"gen\":1,"));

        // readable: no style hint set, so no black text and no background on the runs
        Spanned text = buffer.builder;
        assertEquals(0, text.getSpans(0, text.length(), BackgroundColorSpan.class).length);
        assertEquals(0, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void bufferAppendsContinuesAndClears() {
        RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE);
        // A paragraph marked append continues the last buffer line, so " Door." joins the
        // sentence, while the next paragraph starts after a newline.
        RemGlkFeed.feed("{\"type\":\"update\",\"gen\":2,\"content\":[{\"id\":25,\"text\":["
                + "{\"append\":true,\"content\":[{\"style\":\"normal\",\"text\":\" Door.\"}]},"
                + "{\"content\":[{\"style\":\"input\",\"text\":\">\"}]}]}],\"input\":[{\"id\":25,\"gen\":2,\"type\":\"char\"}]}");
        WindowState buffer = window(25);
        assertEquals("ZORK\nYou are standing west of a house. Door.\n>", buffer.builder.toString());
        assertEquals(1, buffer.inputType);
        assertEquals(1, last(GenerationRecord.class).status);

        // clear with no text empties both the builder and the chunk list, and an empty input list
        // removes the input window.
        RemGlkFeed.feed("{\"type\":\"update\",\"gen\":3,\"content\":[{\"id\":25,\"clear\":true}],\"input\":[]}");
        assertEquals("", buffer.builder.toString());
        assertEquals(0, buffer.activeChunks.size());
        assertNull(EchoState.interpreter.inputWindow);
        assertEquals(-1, last(GenerationRecord.class).status);

        // an update that changes nothing only moves the generation
        RemGlkFeed.feed("{\"type\":\"update\",\"gen\":4}");
        assertEquals(2, last(com.selrino.thunderword.windowstate.WindowState.class).changed);
    }

    @Test
    public void gridRewritesOnlyTheLinesSentAndDropsLinesPastItsHeight() {
        RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE);
        RemGlkFeed.feed("{\"type\":\"update\",\"gen\":2,\"content\":[{\"id\":22,\"lines\":["
                + "{\"line\":0,\"content\":[{\"style\":\"normal\",\"text\":\" Kitchen\"}]},"
                + "{\"line\":2,\"content\":[{\"style\":\"normal\",\"text\":\"lost\"}]}]}]}");
        assertEquals(" Kitchen\n[help]", window(22).builder.toString());
        // an update without an input list leaves the input request as it was
        assertEquals(25, EchoState.interpreter.inputWindow.win);
        // the grid's cursor cell comes from the input request
        RemGlkFeed.feed("{\"type\":\"update\",\"gen\":3,\"input\":[{\"id\":22,\"gen\":3,\"type\":\"char\",\"xpos\":8,\"ypos\":1}]}");
        // The char request's xpos and ypos become the grid's cursor cell, and its gen is stored as
        // that window's own input generation.
        assertEquals(8, window(22).inputXpos);
        assertEquals(1, window(22).inputYpos);
        assertEquals(3, window(22).inputGeneration);
    }

    @Test
    public void styleHintColoursAndReverseStayReadable() {
        RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE);
        WindowState buffer = window(25);
        // hintSet and hintValues are indexed by style, then hint; marking style 1's hint 7 with
        // 0x336699 is expected to give text in style 1 the opaque foreground 0xFF336699.
        buffer.hintSet[1][7] = 1;
        buffer.hintValues[1][7] = 0x336699;
        // Style 5 gets only hint 9 set to 1 and no colours, yet its text is expected white on
        // black.
        buffer.hintValues[5][9] = 1;
        // The builder already holds the first update's text, so spans are looked up only from its
        // old length onward.
        int start = buffer.builder.length();
        Registry.textOutput.appendStyledText(buffer, "blue", 1, 0, 0, -1);
        ForegroundColorSpan[] fg = buffer.builder.getSpans(start, start + 4, ForegroundColorSpan.class);
        assertEquals(0xFF336699, fg[0].getForegroundColor());

        start = buffer.builder.length();
        Registry.textOutput.appendStyledText(buffer, "alert", 5, 0, 0, -1);
        assertEquals(Color.WHITE, buffer.builder.getSpans(start, start + 5, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(Color.BLACK, buffer.builder.getSpans(start, start + 5, BackgroundColorSpan.class)[0].getBackgroundColor());
    }

    @Test
    public void picturesBecomeImageBlocksWithBlorbFolderPaths() {
        // The graphics window's draw list holds a fill and a picture, and the buffer holds an
        // inline picture; both URLs point into Paths.blorbDir so they can map to files there.
        RemGlkFeed.feed("{\"type\":\"update\",\"gen\":1,\"windows\":[{\"id\":30,\"type\":\"graphics\",\"rock\":1,\"left\":0,\"top\":0,\"width\":200,\"height\":100},"
                + "{\"id\":31,\"type\":\"buffer\",\"rock\":2,\"left\":0,\"top\":100,\"width\":200,\"height\":100}],"
                + "\"content\":[{\"id\":30,\"draw\":[{\"special\":\"fill\",\"color\":\"#336699\"},"
                + "{\"special\":\"image\",\"image\":3,\"url\":\"file://" + Paths.blorbDir + "/pict-3.png\",\"x\":10,\"y\":20,\"width\":64,\"height\":32}]},"
                + "{\"id\":31,\"text\":[{\"content\":[{\"special\":\"image\",\"image\":4,\"url\":\"file://" + Paths.blorbDir + "/pict-4.jpeg\",\"width\":16,\"height\":16}]}]}]}");
        WindowState graphics = window(30);
        assertEquals(5, graphics.type);
        assertEquals(0xFF336699, ((FillWindow) graphics.windowBlocks.get(0)).fillColor);
        GlkWindow picture = (GlkWindow) graphics.windowBlocks.get(1);
        assertEquals(3, picture.glkId);
        // The picture block keeps width 64 in left, height 32 in top, x 10 in right and y 20 in
        // bottom, so any code reading a drawn GlkWindow must follow this layout.
        assertEquals(64, picture.left);
        assertEquals(32, picture.top);
        assertEquals(10, picture.right);
        assertEquals(20, picture.bottom);
        // The path is built from the image number, zero-padded to eight digits, and the URL's
        // extension in the same folder; the .jpeg URL below becomes .jpg.
        assertEquals(Paths.blorbDir + "/Pict_00000003.png", ImagePaths.convertImageUrlToPath(picture));

        assertEquals(1, window(31).activeChunks.size());
        GlkWindow inline = new GlkWindow();
        inline.glkId = 4;
        inline.file = "file://" + Paths.blorbDir + "/pict-4.jpeg";
        assertEquals(Paths.blorbDir + "/Pict_00000004.jpg", ImagePaths.convertImageUrlToPath(inline));

        // a whole-window fill erases what was drawn
        RemGlkFeed.feed("{\"type\":\"update\",\"gen\":2,\"content\":[{\"id\":30,\"draw\":[{\"special\":\"fill\"}]}]}");
        // The fill with no colour leaves exactly one block, so it replaces both earlier blocks
        // instead of being added after them.
        assertEquals(1, graphics.windowBlocks.size());
    }

    @Test
    public void timerSendsTimerInputUntilCancelled() {
        // The timer field is put in front of the input list of the first update, so the 500 ms
        // interval arrives together with the line request.
        RemGlkFeed.feed(RemGlkFeed.FIRST_UPDATE.replace("\"input\":[", "\"timer\":500,\"input\":["));
        assertEquals(Integer.valueOf(500), EchoState.interpreter.timerInterval);
        // Advancing the main looper by one interval fires the timer, which is expected to send a
        // timer event naming generation 1 and input window 25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("{\"type\":\"timer\",\"gen\":1,\"window\":25}", last(FileRefPromptEvent.class).payload);

        // A null timer cancels it; events are cleared after this update so any FileRefPromptEvent
        // seen during the 2000 ms idle could only come from a timer still running.
        RemGlkFeed.feed("{\"type\":\"update\",\"gen\":2,\"timer\":null,\"input\":[{\"id\":25,\"gen\":2,\"type\":\"line\"}]}");
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(last(FileRefPromptEvent.class));
        assertNull(EchoState.interpreter.timerInterval);
    }

    @Test
    public void engineErrorAndNonJsonOutput() {
        // An error stanza posts its message text as a KeyEntry label.
        RemGlkFeed.feed("{\"type\":\"error\",\"message\":\"Input generation number does not match.\"}");
        assertEquals("Input generation number does not match.", last(KeyEntry.class).label);
        // a line that is not JSON is passed on to other apps but changes no window
        RemGlkFeed.feed("hello from the engine");
        // The text still arrives as a NameKey, ending with one newline, and glkWindows stays empty
        // as reset left it.
        assertEquals("hello from the engine\n", last(NameKey.class).name);
        assertEquals(0, EchoState.interpreter.glkWindows.length);
    }
}
