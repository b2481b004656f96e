package com.selrino.thunderword.output;

import com.selrino.thunderecho.EchoState;
import com.selrino.thunderword.Registry;
import com.selrino.thunderword.StateHolder;
import com.selrino.thunderword.config.TimerFlags;
import com.selrino.thunderword.enginestate.EngineRunState;
import com.selrino.thunderword.input.PlayerInputHandler;
import com.selrino.thunderword.interpreterengine.InterpreterEngineService;
import com.selrino.thunderword.interpreterengine.InterpreterState;
import com.selrino.thunderword.interpreterengine.NativeEngineHolder;

/** Test helper: a fresh engine-output state, and RemGlk output handed in as the native engine hands it. */
public class RemGlkFeed {

    /** A status grid and a story buffer, with a link, waiting for a line (RemGlk prints updates over several lines). */
    public static final String FIRST_UPDATE = "{\"type\":\"update\",\"gen\":1,\n"
            + "\"windows\":[{\"id\":22,\"type\":\"grid\",\"rock\":202,\"gridwidth\":40,\"gridheight\":2,\"left\":0,\"top\":0,\"width\":360,\"height\":36},\n"
            + " {\"id\":25,\"type\":\"buffer\",\"rock\":201,\"left\":0,\"top\":36,\"width\":360,\"height\":468}],\n"
            + "\"content\":[{\"id\":22,\"lines\":[{\"line\":0,\"content\":[{\"style\":\"normal\",\"text\":\" West of House\"},{\"style\":\"normal\",\"text\":\"  Moves: 0\"}]},\n"
            + "  {\"line\":1,\"content\":[{\"style\":\"normal\",\"text\":\"[help]\",\"hyperlink\":9}]}]},\n"
            + " {\"id\":25,\"clear\":true,\"text\":[{\"content\":[{\"style\":\"header\",\"text\":\"ZORK\"}]},{},\n"
            + "  {\"content\":[{\"style\":\"normal\",\"text\":\"You are standing \"},{\"style\":\"normal\",\"text\":\"west\",\"hyperlink\":3},{\"style\":\"normal\",\"text\":\" of a house.\"}]}]}],\n"
            + "\"input\":[{\"id\":25,\"gen\":1,\"type\":\"line\",\"maxlen\":255},{\"id\":22,\"gen\":1,\"hyperlink\":true}]}";

    public static void reset() {
        EchoState.interpreter = new InterpreterState();
        EchoState.remGlkGeneration = -1;
        Registry.textOutput = new TextOutput();
        Registry.outputHandler = new RemGlkJsonParser();
        Registry.playerInput = new PlayerInputHandler();
        StateHolder.runState = new EngineRunState();
        StateHolder.runState.state = 2;
        StateHolder.runState.storyHash = "0000";
        InterpreterEngineService.windowGenerations = new long[255];
        TimerFlags.timerPending = false;
        TimerFlags.timersStopped = false;
    }

    /** One update stanza, as the engine's upcall delivers it: split in two chunks, then the ending blank line. */
    public static void feed(String update) {
        NativeEngineHolder engine = new NativeEngineHolder();
        int half = update.indexOf('\n') > 0 ? update.indexOf('\n') + 1 : update.length();
        engine.messageMe(update.substring(0, half));
        engine.messageMe(update.substring(half) + "\n\n");
    }
}
