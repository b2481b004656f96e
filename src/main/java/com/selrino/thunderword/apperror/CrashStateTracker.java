/*
 * Stores crash details in the app_crash SharedPreferences when a crash is reported and shows them
 * in a TextView on a later start. recordCrash writes crashed_previously, error_new_flag, the crash
 * time, a running count and the current version code. showCrashNotice reads these back, makes the
 * notice visible and clears error_new_flag. crashed_previously is cleared only when the running
 * version code is higher than the stored one, so the notice keeps appearing on every start of the
 * same version.
 */
package com.selrino.thunderword.apperror;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.selrino.AppGlobals;
import com.selrino.apphelpersa.logging.AsyncFileLogger;

public class CrashStateTracker {

  /** Records a crash so the next app start can report it; returns the crash count. */
  public static int recordCrash(Context context) {
    SharedPreferences prefs = context.getSharedPreferences("app_crash",
        Context.MODE_PRIVATE);
    // The stored count is continued only while crashed_previously is true; once an upgrade clears
    // that flag, the next crash starts the count again at 1.
    int crashCount = 0;
    boolean crashedPrevious = prefs.getBoolean("crashed_previously", false);
    if (crashedPrevious) {
      crashCount = prefs.getInt("crash_count",0);
    }
    crashCount++;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("crashed_previously", true);
    editor.putBoolean("error_new_flag", true);
    editor.putLong("most_recent_when", System.currentTimeMillis());
    editor.putInt("crash_count", crashCount);
    editor.putInt("most_recent_versioncode", AppGlobals.versionCode);
    // commit() writes synchronously, so the record is stored before this method returns.
    editor.commit();
    AsyncFileLogger.error("[appCrash] "
        + "SharedPreferences updated for next app start. "
        + "crashCount " + crashCount
        + "  mainApp_VERSION_CODE " + AppGlobals.versionCode);

    return crashCount;
  }



  public static void showCrashNotice(TextView notice) {
    if (notice == null) {
      AsyncFileLogger.warn("[appError] passed in view is null");
      return;
    }
    int crashCount;
    long mostRecentCrash, mostRecentElapsed;
    int mostRecentVersionCode;
    AsyncFileLogger.info("[appError] checking for appError");
    Context context = notice.getContext();
    SharedPreferences prefs = context.getSharedPreferences("app_crash",
        Context.MODE_PRIVATE);
    boolean crashedPrevious = prefs.getBoolean("crashed_previously", false);
    if (crashedPrevious) {
      AsyncFileLogger.warn("[appError] previous "
          + "Application crash detected on Main Activity start");
      notice.setVisibility(View.VISIBLE);
      crashCount = prefs.getInt("crash_count",0);
      mostRecentCrash = prefs.getLong("most_recent_when",0);
      // Elapsed milliseconds since the last crash; if most_recent_when is missing, the default 0
      // makes this the full current epoch time.
      mostRecentElapsed = System.currentTimeMillis() -
          mostRecentCrash;
      mostRecentVersionCode = prefs.getInt("most_recent_versioncode",0);
      notice.setText("Previous Thunderword app failure detected."
          + " VERSION_CODE " + AppGlobals.versionCode);
      SharedPreferences.Editor editor = prefs.edit();
      // For example, a stored version of 41 with 42 running clears crashed_previously, so later
      // starts skip the notice; an equal or lower version keeps the flag and adds the count and
      // elapsed time to the text.
      if (AppGlobals.versionCode > mostRecentVersionCode) {
        // user update, reset status of crashedPrevious
        editor.putBoolean("crashed_previously", false);
      }
      else {
        // no update, add more to the message
        notice.append("\nCount of app failures: "
            + crashCount);
        notice.append("\nMost recent elapsed time: "
            + mostRecentElapsed);
      }

      editor.putBoolean("error_new_flag", false);
      editor.commit();
    }
  }

}
