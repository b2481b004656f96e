/*
 * Maps numeric action codes to changes in shared static settings and engine state, and posts
 * EventBus events so listening components can react. A single static method switches on the code.
 * Most cases set one or two static fields on NetworkPorts, Preferences, Paths, RenderOptions,
 * TimerFlags, Timing or EchoState, and some also post an event. Preset codes in the 80000-82000
 * range set nothing themselves and instead fill the returned array with further codes, listed in
 * the order they are meant to be applied. Because every setting is a static field, its effect
 * lasts beyond the call. Codes without a case reach default and return an empty array.
 */
package com.selrino.thunderword.actions;

import android.content.Context;

import com.helpers.threading.ThreadSleeper;
import com.selrino.AppGlobals;
import com.selrino.apphelpersa.apperror.ErrorLog;
import com.selrino.apphelpersa.logging.AsyncFileLogger;
import com.selrino.prefs.Flag;
import com.selrino.prefs.StoryFiles;
import com.selrino.thunderecho.EchoState;
import com.selrino.thunderecho.websocket.WebSocketForwarder;
import com.selrino.thunderecho.values.FinalIntBox;
import com.selrino.thunderecho.values.IntBox;
import com.selrino.thunderecho.launch.LaunchBroadcasts;
import com.selrino.thunderecho.launch.LaunchRequest;
import com.selrino.thunderword.NetworkPorts;
import com.selrino.thunderword.config.PathConfig;
import com.selrino.thunderword.config.Paths;
import com.selrino.thunderword.config.Preferences;
import com.selrino.thunderword.config.RenderOptions;
import com.selrino.thunderword.config.TimerFlags;
import com.selrino.thunderword.config.Timing;
import com.selrino.thunderword.enginestate.SettingChangedEvent;
import com.selrino.thunderword.events.SaveEvent;
import com.selrino.thunderword.events.StoryClosedEvent;
import com.selrino.thunderword.userinterface.UiHelper;

import org.greenrobot.eventbus.EventBus;

public class ActionDispatcher {

  /** Applies the setting or action for the given code. Preset codes return the
   * list of action codes to apply; all other codes return an empty array. */
  public static int[] dispatch(int actionCode, Context context) {
    // Starts empty, so every code that is not a preset, including an unknown one, returns a
    // zero-length array rather than null.
    int[] returnValue = new int[0];
    // Read before the switch, but only case 4100 uses it, and that case handles null by logging
    // instead of launching.
    LaunchRequest storyLaunchInfo = EchoState.lastFlags;
    switch(actionCode) {

      // 12401 and 12400 turn the top status window on and off, and both post a SaveEvent
      // afterwards.
      case 12401:
        NetworkPorts.topStatusWindowEnabled = true;
        EventBus.getDefault().post(new SaveEvent());
        break;
      case 12400:
        NetworkPorts.topStatusWindowEnabled = false;
        EventBus.getDefault().post(new SaveEvent());
        break;
      // 12301 shows and 12300 hides the transcript message, so the flag is the opposite of the
      // last digit; each posts a StoryClosedEvent.
      case 12301:
        Preferences.hideTranscriptMessage = false;
        EventBus.getDefault().post(new StoryClosedEvent());
        break;
      case 12300:
        Preferences.hideTranscriptMessage = true;
        EventBus.getDefault().post(new StoryClosedEvent());
        break;
      // 3011 selects pathVersion 1 and 3012 selects 0, so the mapping does not follow the last
      // digit.
      case 3011:
        Paths.pathVersion = 1;
        break;
      case 3012:
        Paths.pathVersion = 0;
        break;
      // 5600 clears and 5601 sets the silent flag on primaryFlags, and no event is posted for
      // either.
      case 5600:
        EchoState.primaryFlags.silent = false;
        break;
      case 5601:
        EchoState.primaryFlags.silent = true;
        break;
      // 4000 is the only code here that touches followLinks, and it always sets it to false;
      // SettingChangedEvent is posted with fixed arguments.
      case 4000:
        PathConfig.followLinks = false;
        EventBus.getDefault().post(new SettingChangedEvent(1, 1, 0, null));
        break;
    // The posted event is a fresh UiHelper instance. Presets 81000 and 81001 both begin with this
    // code.
    case 5000:
      EventBus.getDefault().post(new UiHelper());
      break;

    case 5100:
    case 5101:
    case 5102:
    case 5110:
    case 5111:
    case 5120:
    case 5121:
      // The raw action code itself is stored rather than an index, so choosing 5111 stores 5111;
      // IntBox is posted through its no-argument constructor.
      NetworkPorts.typefaceCode = actionCode;
      EventBus.getDefault().post(new IntBox());
      break;

    case 5200:
    case 5201:
    case 5202:
      // Stored the same way as the typeface code, so 5201 stores 5201.
      NetworkPorts.immersiveModeCode = actionCode;
      EventBus.getDefault().post(new IntBox());
      break;

    case 5010:
    case 5011:
      // 5010 and 5011 change no field; the code itself travels in the FinalIntBox event.
      EventBus.getDefault().post(new FinalIntBox(actionCode));
      break;

    // 5300 resets inputBoxes to 0, while 5301, 5302 and 5303 OR in 2, 1 and 4, so they accumulate.
    // For example, 5300 then 5302 then 5303 gives 5. Preset 80004 gives 7 only from a starting
    // value of 0.
    case 5300:
      NetworkPorts.inputBoxes = 0;
      EventBus.getDefault().post(new SaveEvent());
      break;

    case 5301:
      NetworkPorts.inputBoxes |= 2;
      EventBus.getDefault().post(new SaveEvent());
      break;

    case 5302:
      NetworkPorts.inputBoxes |= 1;
      EventBus.getDefault().post(new SaveEvent());
      break;

    case 5303:
      NetworkPorts.inputBoxes |= 4;
      EventBus.getDefault().post(new SaveEvent());
      break;

    case 5310:
      // 5310 turns off both alternate flags, while 5311 and 5312 each turn on only one, so 5310 is
      // the only code that resets both.
      EchoState.interpreter.alternateMode = false;
      EchoState.alternateEngineMode = false;
      break;

    case 5311:
      EchoState.interpreter.alternateMode = true;
      break;

    case 5312:
      EchoState.alternateEngineMode = true;
      // created once, on first use
      if (EchoState.webSocketForwarder == null) {
        EchoState.webSocketForwarder = new WebSocketForwarder(context);
      }
      break;

    case 5400:
    case 5401:
    case 5402:
    case 5403:
    case 5404:
    case 5490:
      // Both fields are written: NetworkPorts keeps the full code and primaryFlags keeps the
      // offset.
      NetworkPorts.defaultActivityCode = actionCode;
      // The default activity is the offset from 5400. For example, 5403 gives 3 and 5490 gives 90.
      EchoState.primaryFlags.activityCode = (actionCode - 5400);
      break;

    case 7000:
    case 7001:
    case 7002:
    case 7003:
      NetworkPorts.windowBackgroundColorCode = actionCode;
      // The code is stored even with no interpreter, but colors change only when one exists.
      // 7000 sets only the code, leaving the background color (backgroundColor) as it was. The colors are ARGB: opaque
      // black, opaque white, and 0 for fully transparent.
      if (EchoState.interpreter != null) {
        EchoState.interpreter.backgroundColorCode = actionCode;
        switch (actionCode) {
          case 7001:
            EchoState.interpreter.backgroundColor = 0xFF000000;
            break;

          case 7002:
            EchoState.interpreter.backgroundColor = 0xFFFFFFFF;
            break;

          case 7003:
            EchoState.interpreter.backgroundColor = 0;
            break;
        }
      }
      // IntBox(1) is posted whether or not an interpreter exists, so listeners are told even when
      // only the code changed.
      EventBus.getDefault().post(new IntBox(1));
      break;


    case 7100:
    case 7101:
    case 7102:
      // Same pattern as the background block: 7100 records the code but leaves textColor alone,
      // 7101 sets opaque black and 7102 sets opaque white.
      NetworkPorts.windowTextColorCode = actionCode;
      if (EchoState.interpreter != null) {
        EchoState.interpreter.textColorCode = actionCode;
        switch (actionCode) {
          case 7101:
            EchoState.interpreter.textColor = 0xFF000000;
            break;

          case 7102:
            EchoState.interpreter.textColor = 0xFFFFFFFF;
            break;
        }
      }
      EventBus.getDefault().post(new IntBox(1));
      break;

    case 3010:
      // Preset 82000 runs this purge first, then waits 1000 ms through 89000, then rescans through
      // 3000.
      StoryFiles.purgeDatabases(context);
      break;

    case 3000:
      // Sends an empty Message with what = 4 to the shared scanHandler, so the work runs on that
      // handler's thread rather than inside this call.
      AppGlobals.scanHandler.sendEmptyMessage(4);
      break;

    case 1000:
      // Codes 1000-1003 form two pairs: 1000 and 1001 set newlineConsolidation, and 1002 and 1003
      // set newlineSymbol.
      RenderOptions.newlineConsolidation = false;
      break;
    case 1001:
      RenderOptions.newlineConsolidation = true;
      break;
    case 1002:
      RenderOptions.newlineSymbol = "";
      // 1002 also clears newlineConsolidation, so preset 80001 leaves it off.
      RenderOptions.newlineConsolidation = false;
      break;
    case 1003:
      RenderOptions.newlineSymbol = "\u23ce";
      break;


    case 1020:
      // Each of the three modes below is 0 for its even code and 1 for its odd code; preset 80000
      // picks all three 0s and 80001 picks all three 1s.
      RenderOptions.whitespaceMode = 0;
      break;
    case 1021:
      RenderOptions.whitespaceMode = 1;
      break;

    case 1022:
      RenderOptions.trimLeadingMode = 0;
      break;
    case 1023:
      RenderOptions.trimLeadingMode = 1;
      break;

    case 1024:
      RenderOptions.trimMode = 0;
      break;
    case 1025:
      RenderOptions.trimMode = 1;
      break;

    // Toggles the on-screen debug flag without posting any event.
    case 98000:
      RenderOptions.onscreenDebug = false;
      break;
    case 98001:
      RenderOptions.onscreenDebug = true;
      break;

    case 1100:
      // This case assigns null, so the timer override (timerOverride) is a boxed type.
      EchoState.interpreter.timerOverride = null;
      TimerFlags.alternateDelay = false;
      break;
    // 1101 only sets alternateDelay and leaves timerOverride as it was, whereas 1100 and 1102-1104
    // all clear alternateDelay.
    case 1101:
      TimerFlags.alternateDelay = true;
      break;
    case 1102:
      // 1102, 1103 and 1104 store the fixed overrides 150, 500 and 750.
      EchoState.interpreter.timerOverride = 150;
      TimerFlags.alternateDelay = false;
      break;
    case 1103:
      EchoState.interpreter.timerOverride = 500;
      TimerFlags.alternateDelay = false;
      break;
    case 1104:
      EchoState.interpreter.timerOverride = 750;
      TimerFlags.alternateDelay = false;
      break;

    case 4100:
        // launch story
        if (storyLaunchInfo != null) {
          LaunchBroadcasts.launchStory(context, storyLaunchInfo);
        } else {
          AsyncFileLogger.error("StoryLaunchInfo is null onClick");
        }
        break;
    case 96000:
      // Stores the current time under newFile in the outsideAppDownload preferences; commit()
      // writes synchronously, so the value is saved before dispatch returns.
      context.getSharedPreferences("outsideAppDownload",
          Context.MODE_PRIVATE).edit()
          .putLong("newFile", System.currentTimeMillis()).commit();
      break;

    case 80002:
      // 80002 and 80003 each pair an activity background code with a window background and a text
      // color: 80002 gives 12000, 7000 and 7100, and 80003 gives 12001, 7001 (black) and 7102
      // (white).
      returnValue = new int[3];
      returnValue[0] = 12000;
      returnValue[1] = 7000;
      returnValue[2] = 7100;
      break;

    case 80003:
      returnValue = new int[3];
      returnValue[0] = 12001;
      returnValue[1] = 7001;
      returnValue[2] = 7102;
      break;

    case 80004:
      returnValue = new int[3];
      returnValue[0] = 5301;
      returnValue[1] = 5302;
      returnValue[2] = 5303;
      break;

    case 80005:
      // 80005 and 80006 begin with 5300, so their result does not depend on earlier state: 80005
      // gives 0|4 = 4 and 80006 gives 0|1 = 1.
      returnValue = new int[2];
      returnValue[0] = 5300;
      returnValue[1] = 5303;
      break;

    case 80006:
      returnValue = new int[2];
      returnValue[0] = 5300;
      returnValue[1] = 5302;
      break;

    case 80000:
      returnValue = new int[4];
      returnValue[0] = 1003;
      returnValue[1] = 1020;
      returnValue[2] = 1022;
      returnValue[3] = 1024;
      break;

    case 80001:
      returnValue = new int[4];
      returnValue[0] = 1002;
      returnValue[1] = 1021;
      returnValue[2] = 1023;
      returnValue[3] = 1025;
      break;

    case 81000:
      // 81000 and 81001 share 5000 and 5401 (activity offset 1); 81000 then pauses with 89000
      // before 5501, while 81001 goes straight to 5504.
      returnValue = new int[4];
      returnValue[0] = 5000;
      returnValue[1] = 5401;
      returnValue[2] = 89000;
      returnValue[3] = 5501;
      break;

    case 81001:
      returnValue = new int[3];
      returnValue[0] = 5000;
      returnValue[1] = 5401;
      returnValue[2] = 5504;
      break;

    case 82000:
      returnValue = new int[3];
      returnValue[0] = 3010;
      returnValue[1] = 89000;
      returnValue[2] = 3000;
      break;

    case 89001:
      // Passes 3000 and 1000 to ThreadSleeper.sleep; 89000 is the delay step inside presets 81000
      // and 82000.
      ThreadSleeper.sleep(3000L);
      break;
    case 89000:
      ThreadSleeper.sleep(1000L);
      break;

    case 99000:
      ErrorLog.crashInThread();
      break;

      case 8000:
          // Each list-size choice stores a fixed count and posts Flag(false).
          Timing.recentStoriesCount = 0;
        EventBus.getDefault().post(new Flag(false));
          break;
      case 8001:
          Timing.recentStoriesCount = 10;
          EventBus.getDefault().post(new Flag(false));
          break;
      case 8002:
          Timing.recentStoriesCount = 25;
          EventBus.getDefault().post(new Flag(false));
          break;
      case 8003:
          Timing.recentStoriesCount = 50;
          EventBus.getDefault().post(new Flag(false));
          break;
      case 8004:
          Timing.recentStoriesCount = 100;
          EventBus.getDefault().post(new Flag(false));
          break;
      case 8005:
          // 8005 stores 1024, the largest of the count choices.
          Timing.recentStoriesCount = 1024;
          EventBus.getDefault().post(new Flag(false));
          break;
      // Age limits are minutes × 60 × 1000. For example, 8016 gives 5760 × 60,000 = 345,600,000
      // ms.
      case 8010:
          // 10 minutes
          Timing.recentStoriesMaxAgeMillis = 10L * 60L * 1000L;
          EventBus.getDefault().post(new Flag(false));
          break;
      case 8011:
          // 30 minutes
          Timing.recentStoriesMaxAgeMillis = 30L * 60L * 1000L;
          EventBus.getDefault().post(new Flag(false));
          break;
      case 8012:
          // 2 hours
          Timing.recentStoriesMaxAgeMillis = 120L * 60L * 1000L;
          EventBus.getDefault().post(new Flag(false));
          break;
      case 8013:
          // 8 hours
          Timing.recentStoriesMaxAgeMillis = 480L * 60L * 1000L;
          EventBus.getDefault().post(new Flag(false));
          break;
      case 8014:
          // 12 hours
          Timing.recentStoriesMaxAgeMillis = 720L * 60L * 1000L;
          EventBus.getDefault().post(new Flag(false));
          break;
      case 8015:
          // 24 hours
          Timing.recentStoriesMaxAgeMillis = 1440L * 60L * 1000L;
          EventBus.getDefault().post(new Flag(false));
          break;
      case 8016:
          // 4 days
          Timing.recentStoriesMaxAgeMillis = 5760L * 60L * 1000L;
          EventBus.getDefault().post(new Flag(false));
          break;
      case 8017:
          // 7 days
          Timing.recentStoriesMaxAgeMillis = 10080L * 60L * 1000L;
          EventBus.getDefault().post(new Flag(false));
          break;
      case 8018:
          // 30 days
          Timing.recentStoriesMaxAgeMillis = 43200L * 60L * 1000L;
          EventBus.getDefault().post(new Flag(false));
          break;

      case 12000:
    case 12001:
    case 12002:
    	// The code is stored as activityBackgroundColorCode. Presets 80002 and 80003 start with 12000 and 12001.
    	NetworkPorts.activityBackgroundColorCode = actionCode;
    	// IntBox(2) sets this case apart from the color cases, which post IntBox(1).
    	EventBus.getDefault().post(new IntBox(2));
    	break;

    default:
        break;
    }
    // Each preset builds a new array on every call, so callers get their own copy to keep or
    // change.
    return returnValue;
  }

}
