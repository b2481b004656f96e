package com.selrino.thunderword.a;

import android.content.Context;

import com.helpers.threading.ThreadSleeper;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.thunderword.EngineState;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.events.StoryClosedEvent;

import org.greenrobot.eventbus.EventBus;

public class AppCommands {

    /**
     * Handle system-level commands.
     *
     * @param commandId Command code; 10 stops the app
     */
    public static void handleCommand(Context context, int commandId) {
        // Only code 10 is handled; any other code does nothing.
        switch (commandId) {
            case 10:
                // The native engine is shut down only if one was created.
                if (EngineState.nativeEngine != null) {
                    EngineState.nativeEngine.shutdownEngine();
                }
                InterpreterEngineService.requestStoppage(context);
                EventBus.getDefault().post(new StoryClosedEvent());
                // The 600 ms pause gives the stop request and StoryClosedEvent a chance to be handled
                // before the process ends.
                ThreadSleeper.sleep(600L);
                AsyncFileLogger.error("[stopApp] system.exit: 2");
                // Ends the process with status 2; the break after it never runs.
                System.exit(2);
                break;
        }
    }
}
