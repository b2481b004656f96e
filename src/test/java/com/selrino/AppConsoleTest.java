/*
 * Feeds AppConsole.run two scripted lines instead of standard input and checks what it prints.
 * Denying the storage prompt must bring the request back together with the app's toast, and
 * allowing it must reach the engine status screen with no request left.
 */
package com.selrino;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import static org.junit.Assert.assertTrue;

/** J2: through the start command, a denied storage permission is asked for again and can then be allowed. */
@RunWith(RobolectricTestRunner.class)
public class AppConsoleTest {

    @Test
    public void denyAsksAgainWithTheReasonThenAllowGrants() throws Exception {
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The screens go to System.out, so it is swapped for a buffer; autoflush puts each print
        // in the buffer at once.
        System.setOut(new PrintStream(shown, true));
        try {
            new AppConsole().run(new BufferedReader(new StringReader(":click Deny\n:click Allow\n")));
        } finally {
            System.setOut(stdout);
        }
        // Each input is echoed as "> line", so splitting on the two echoes gives the screens
        // printed after each command.
        String afterDeny = shown.toString().split("> :click Deny\n")[1].split("> :click Allow\n")[0];
        assertTrue(afterDeny, afterDeny.contains("-- permission request: android.permission.WRITE_EXTERNAL_STORAGE"));
        assertTrue(afterDeny, afterDeny.contains("-- toast: External Storage permission needed."));
        String afterAllow = shown.toString().split("> :click Allow\n")[1];
        assertTrue(afterAllow, afterAllow.contains("Engine status: ") && !afterAllow.contains("-- permission request"));
    }
}
