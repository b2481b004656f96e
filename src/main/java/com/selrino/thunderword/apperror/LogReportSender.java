/*
 * Implements ACRA's ReportSender by writing one fixed line to the Android log; the report data is
 * never read.
 */
package com.selrino.thunderword.apperror;

import android.content.Context;
import android.util.Log;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

public class LogReportSender implements ReportSender {

  @Override
  public void send(Context context, CrashReportData report) {
    Log.e("Thunderword", "[appCrash] send called");
  }

}
