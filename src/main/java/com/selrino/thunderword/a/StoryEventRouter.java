/*
 * Drives a running story automatically by posting scripted player commands. autoRespond picks a
 * script from the current story hash and the frame series number. postMessage wraps each chosen
 * command in a TimedLabel event on the default EventBus, unless BuildFlags.autoResponseDisabled is
 * set. playStep holds the longer script and pauses the calling thread before some commands.
 */
package com.selrino.thunderword.a;

import com.helpers.threading.ThreadSleeper;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.config.BuildFlags;
import com.selrino.thunderword.state.TimedLabel;

import org.greenrobot.eventbus.EventBus;

public class StoryEventRouter {

    /**
     * Each command gets a trailing newline, so "go west" is posted as "go west\n"; series is
     * passed through unchanged, so the event carries the step it answers.
     */
    public static void postMessage(final String text, long series) {
        if (!BuildFlags.autoResponseDisabled) {
            String adjustedText = text + "\n";
            EventBus.getDefault().post(
                    new TimedLabel(adjustedText, series));
        }
    }


    // Automatic responses for specific stories, identified by hash
    public static void autoRespond(long series) {
        // The running story's hash, as the engine loader records it. A null hash (no story run
        // yet) would throw NullPointerException here. Stories are matched by the
        // exact hash string: the first pair answers only at series 1, and the second pair follows
        // the playStep script.
        switch (StateHolder.runState.storyHash) {
            case ("53a369229e105c5b473d8d2794c28308e55d8a9925f62c4c787336e1252c87"):
            case ("59d4fd578fde36bae61a0b066a8eb28f1c45532fd629912baff508838fbbd"):
                // The long is truncated to int, so a series outside int range wraps: 4294967297
                // becomes 1 and would match.
                switch ((int) series) {
                    case 1:
                        postMessage("go west", series);
                        AsyncFileLogger.stripPackage("EventStoryUpdateFrame autoResponseToStoryTest_AAA 1");
                        break;
                }
                break;
            case ("aaff415a0eac0df8aa073ee049f7842a609b82306c97c9f007b8e95ce7ab87ea"):
            case ("c1c9c6b72559e31a55ae4a76496acda9b5d8d3ceb763c106a163a631fad82ac"):
                playStep(series);
                break;
        }
    }


    /**
     * Maps series 1 through 11 to one command each and posts nothing for any other series. It
     * sleeps first on steps 1, 5, 6, 7, 8, 10 and 11, blocking whichever thread calls it, as the
     * step-1 log records.
     */
    public static void playStep(long series) {

        switch ((int) series) {
            case 1:
                AsyncFileLogger.warn("EventStoryUpdateFrame autoResponseToStoryTest_AAA 1 SLEEPING on " + Thread.currentThread());
                ThreadSleeper.sleep(2300L);

                postMessage("go west", series);
                AsyncFileLogger.stripPackage("EventStoryUpdateFrame autoResponseToStoryTest_AAA 1");
                break;
            case 2:
                postMessage("go east", series);
                AsyncFileLogger.stripPackage("EventStoryUpdateFrame autoResponseToStoryTest_AAA 2");
                break;
            case 3:
                postMessage("rightone", series);
                break;
            case 4:
                postMessage("righttwo", series);
                break;
            case 5:
                ThreadSleeper.sleep(1100L);
                postMessage("rightthree", series);
                break;
            // Sends the same command as step 5, but after a longer 2600 ms wait.
            case 6:
                ThreadSleeper.sleep(2600L);
                postMessage("rightthree", series);
                break;
            case 7:
                ThreadSleeper.sleep(1100L);
                postMessage("rightfour", series);
                break;
            case 8:
                ThreadSleeper.sleep(1100L);
                postMessage("righttwo", series);
                break;
            case 9:
                postMessage("rightthree", series);
                break;
            case 10:
                ThreadSleeper.sleep(900L);
                postMessage("go west", series);
                break;
            case 11:
                ThreadSleeper.sleep(1800L);
                postMessage("rightthree", series);
            break;
        }
    }
}
