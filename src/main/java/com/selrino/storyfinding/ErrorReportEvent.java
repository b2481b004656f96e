package com.selrino.storyfinding;

/**
 * EventBus event: one entry for the app error log, in the arguments of ErrorLog.log.
 */
public class ErrorReportEvent {
    public int severity;
    public String source;
    public int level;
    public String action;
    public String detail;

}
