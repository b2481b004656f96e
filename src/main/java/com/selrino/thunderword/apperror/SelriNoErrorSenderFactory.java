/*
 * Supplies ACRA with its report sender. Each call to create first records the crash in
 * SharedPreferences through CrashStateTracker, then returns a LogReportSender, which only writes a
 * log line.
 */
package com.selrino.thunderword.apperror;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class SelriNoErrorSenderFactory
    implements ReportSenderFactory {

  @Override
  @SuppressLint("CommitPrefEdits")
  public ReportSender create(Context context, ACRAConfiguration config) {
    Log.e("Thunderword", "[appCrash] create called");
    CrashStateTracker.recordCrash(context);
    return new LogReportSender();
  }

}
