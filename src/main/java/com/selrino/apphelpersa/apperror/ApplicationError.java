package com.selrino.apphelpersa.apperror;

/**
 * One record of the in-memory error log: ErrorLog.createRecord fills it, LogViewActivity lists it.
 */
public class ApplicationError {
    public long timestamp;
    public int type;
    public String appName;
    public int appVersion;
    public String packageName;
    public String method;
    public String args;
    public String customError;
    public String stacktrace;
}
