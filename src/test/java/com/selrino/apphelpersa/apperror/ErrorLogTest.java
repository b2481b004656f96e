/*
 * Checks the static ErrorLog ring and its viewer. Records logged at several levels are opened from
 * the home menu and must appear in one selectable text, with escaped fields and a colour per
 * level. The ring must keep only the newest 120 records while the returned index keeps counting.
 */
package com.selrino.apphelpersa.apperror;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.selrino.AppConsole;
import com.selrino.thunderword.experimental.R;
import com.selrino.thunderword.userinterface.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-memory error log and its screen. */
@RunWith(RobolectricTestRunner.class)
public class ErrorLogTest {

    @Before
    public void setUp() {
        new File("/sdcard").mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The records and counter are static and outlive each test, so they are reset under the
        // log's own lock; otherwise "Records in heap log: 4" would count earlier tests' records.
        synchronized (ErrorLog.lock) {
            ErrorLog.records.clear();
            ErrorLog.indexCounter.set(0);
        }
    }

    /**
     * Gives the colour of the first ForegroundColorSpan over the first character of the text, or 0
     * when no such span covers it, as for the level-7 record.
     */
    private static int colorOfLineWith(Spanned text, String part) {
        int at = text.toString().indexOf(part);
        ForegroundColorSpan[] spans = text.getSpans(at, at + 1, ForegroundColorSpan.class);
        return spans.length == 0 ? 0 : spans[0].getForegroundColor();
    }

    @Test
    public void homeMenuOpensTheErrorLogListingEachRecordInItsColour() {
        ErrorLog.log(10, "TW", 250, "pkg.ten", "scan", "a,b", "bad\nname");
        ErrorLog.log(19, "TW", 250, "pkg.nineteen", "m", null, null);
        ErrorLog.logFull(20, "TW", 250, "pkg.twenty", "m", "", "", "at x\nat y");
        ErrorLog.log(7, "TW", 250, "pkg.seven", "m", "", "");

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.onOptionsItemSelected(AppConsole.optionsMenu(home).findItem(R.id.action_AppErrorLog));
        // The menu only requests the log screen, so the test builds that activity from the
        // recorded intent.
        Intent opened = shadowOf(home).getNextStartedActivity();
        LogViewActivity screen = Robolectric.buildActivity(LogViewActivity.class, opened).setup().get();

        TextView out = (TextView) screen.findViewById(R.id.LogView_logOutput0);
        assertTrue(out.isTextSelectable());
        Spanned text = (Spanned) out.getText();
        String shown = text.toString();
        assertTrue(shown, shown.contains("Records in heap log: 4 onIndex: 4"));
        // Commas and newlines inside a field become ~~COMMA~~ and ~~NL~~, so each record stays one
        // comma-separated line.
        assertTrue(shown, shown.contains("0, ") && shown.contains(", 10, TW-250, pkg.ten, scan, a~~COMMA~~b, bad~~NL~~name, \n"));
        assertTrue(shown, shown.contains("pkg.twenty, m, , , at x~~NL~~at y\n"));
        assertEquals(Color.RED, colorOfLineWith(text, "pkg.ten"));
        assertEquals(Color.parseColor("#A52A2A"), colorOfLineWith(text, "pkg.nineteen"));
        assertEquals(Color.BLUE, colorOfLineWith(text, "pkg.twenty"));
        assertEquals(0, colorOfLineWith(text, "pkg.seven"));
    }

    @Test
    public void theRingKeepsTheLast120RecordsAndReturnsTheRunningIndex() {
        int last = -1;
        for (int i = 0; i < 125; i++) {
            last = ErrorLog.log(10, "TW", 250, "pkg", "m", String.valueOf(i), null);
        }
        assertEquals(124, last);
        assertEquals(120, ErrorLog.records.size());
        // With 125 records in a ring of 120, record 120 lands in slot 0 (120 mod 120) and record
        // 124 in slot 4. Slot 5 still holds record 5, the oldest one kept.
        assertEquals("120", ErrorLog.records.get(0).args);
        assertEquals("124", ErrorLog.records.get(4).args);
        assertEquals("5", ErrorLog.records.get(5).args);
        // A null custom error is stored as an empty string.
        assertEquals("", ErrorLog.records.get(5).customError);
    }
}
